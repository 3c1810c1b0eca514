package com.cybetix.immovie.legacy.net;

import android.content.Context;

import com.cybetix.immovie.legacy.util.ThreadHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the one shared OkHttpClient that every other client of the app derives from, plus plain
 * GET helpers. A URL that carries "user:password@" is sent with Basic auth from it, so a WebDAV
 * file reached through the local proxy authenticates.
 */
public class ApiClient {

    public interface ApiCallback {
        void onSuccess(String body);
        void onFailure(Exception e);
    }

    private static OkHttpClient sClient;

    public static synchronized void init(Context context) {
        getClient();
    }

    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        HttpUrl url = request.url();
                        if (!url.username().isEmpty() && request.header("Authorization") == null) {
                            request = request.newBuilder()
                                    .header("Authorization", Credentials.basic(url.username(),
                                            url.password(), StandardCharsets.UTF_8))
                                    .build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
        }
        return sClient;
    }

    /**
     * The address, trimmed, without one trailing "/", so paths can be appended to it.
     */
    public static String trimSlash(String url) {
        String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /**
     * Both callbacks run on the main thread. A non-2xx answer is a failure.
     */
    public static void getAsync(String url, final ApiCallback callback) {
        final Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (final Exception e) {
            ThreadHelper.postOnMain(() -> {
                if (callback != null) callback.onFailure(e);
            });
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ThreadHelper.postOnMain(() -> {
                    if (callback != null) callback.onFailure(e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String body = readBody(response);
                    ThreadHelper.postOnMain(() -> {
                        if (callback != null) callback.onSuccess(body);
                    });
                } catch (final IOException e) {
                    ThreadHelper.postOnMain(() -> {
                        if (callback != null) callback.onFailure(e);
                    });
                }
            }
        });
    }

    /**
     * Blocking; call it off the main thread. Throws on a failed request or a non-2xx answer.
     */
    public static String getSyncWithHeaders(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return readBody(getClient().newCall(builder.build()).execute());
    }

    /**
     * Reads and closes the answer; a non-2xx answer is an IOException.
     */
    static String readBody(Response response) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body() != null ? response.body().string() : "";
        } finally {
            response.close();
        }
    }
}
