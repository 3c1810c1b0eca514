package com.cybetix.immovie.legacy.core;

import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.util.LogHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

public class LocalProxyServer {
    private static final String TAG = "LocalProxyServer";
    /**
     * Created lazily by getInstance; the token and port belong to the instance, so every proxied
     * address must come from the same object.
     */
    private static LocalProxyServer sInstance;
    
    /**
     * Stays 0 until start binds a socket; binding port 0 lets the OS pick any free port.
     */
    private int mPort = 0;
    /**
     * Volatile because the accept thread reads it in its loop while start sets it on another
     * thread.
     */
    private volatile boolean mRunning = false;
    private ServerSocket mServerSocket;
    // Only addresses this proxy handed out carry it, so other apps and pages cannot use the proxy.
    private final String mToken = UUID.randomUUID().toString();
    /**
     * A cached pool gives one worker per concurrent connection and reuses idle threads.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

    public static synchronized LocalProxyServer getInstance() {
        if (sInstance == null) {
            sInstance = new LocalProxyServer();
        }
        return sInstance;
    }

    /**
     * Binds only to the loopback address with a backlog of 50, so other hosts cannot connect. A
     * call while already running returns at once, and a bind failure is only logged, leaving
     * mRunning false.
     */
    public synchronized void start() {
        if (mRunning) return;
        try {
            mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            mPort = mServerSocket.getLocalPort();
            mRunning = true;
            LogHelper.i(TAG, "LocalProxyServer started on port: " + mPort);

            Thread acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each accepted socket is handed to a worker, whose handleSocket closes it
                    // when done.
                    while (mRunning && !mServerSocket.isClosed()) {
                        try {
                            final Socket socket = mServerSocket.accept();
                            mThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    handleSocket(socket);
                                }
                            });
                        } catch (Exception e) {
                            // While the server is still running, accept errors are ignored and the
                            // loop tries again.
                            if (!mRunning) break;
                        }
                    }
                }
            }, "LocalProxyAcceptThread");
            // A daemon thread, so it does not keep the process alive on its own.
            acceptThread.setDaemon(true);
            acceptThread.start();
        } catch (Exception e) {
            LogHelper.e(TAG, "Failed to start LocalProxyServer", e);
        }
    }

    public int getPort() {
        return mPort;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public String getProxyUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        String trimmed = url.trim();
        if (trimmed.startsWith("http://127.0.0.1") || trimmed.startsWith("file://") || trimmed.startsWith("/")) return trimmed;

        // Starts the server lazily, so callers need not call start first.
        if (!mRunning || mPort == 0) {
            start();
        }

        try {
            return "http://127.0.0.1:" + mPort + "/" + mToken + "/proxy?url=" + URLEncoder.encode(trimmed, "UTF-8");
        } catch (Exception e) {
            return trimmed;
        }
    }

    /**
     * Serves exactly one request per connection. A missing token gives 403, a missing url= gives
     * 400, and any exception gives 502. The finally block closes the socket on every path.
     */
    private void handleSocket(Socket socket) {
        try {
            // The 15-second read timeout stops a silent client from holding a worker indefinitely.
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            
            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.isEmpty()) {
                socket.close();
                return;
            }

            String rangeHeader = null;
            String line;
            // Reads headers up to the blank line and keeps only the last Range value, with its
            // 6-character "range:" prefix removed.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) {
                    rangeHeader = line.substring(6).trim();
                }
            }

            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                socket.close();
                return;
            }
            
            String path = parts[1];
            // The path must begin with /token/; for example /T/proxy?url=... passes, while
            // /proxy?url=... gets 403.
            if (!path.startsWith("/" + mToken + "/")) {
                sendError(socket, 403, "Forbidden");
                return;
            }
            // The value is taken after the first url= and cut at the next &. getProxyUrl encodes
            // the target, so an & inside it arrives as %26 and survives this cut.
            int index = path.indexOf("url=");
            if (index < 0) {
                sendError(socket, 400, "Missing url parameter");
                return;
            }
            
            String encodedUrl = path.substring(index + 4);
            int endIndex = encodedUrl.indexOf('&');
            if (endIndex >= 0) {
                encodedUrl = encodedUrl.substring(0, endIndex);
            }
            String targetUrl = URLDecoder.decode(encodedUrl, "UTF-8");
            targetUrl = toSafeUrl(targetUrl);

            // Any target containing .m3u8, in any letter case and anywhere including its query, is
            // handled as a playlist; everything else is streamed.
            if (targetUrl.toLowerCase().contains(".m3u8")) {
                proxyM3u8(socket, targetUrl);
            } else {
                proxyMediaStream(socket, targetUrl, rangeHeader);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "Proxy request failed", e);
            sendError(socket, 502, "Proxy failed");
            // the socket is closed below
        } finally {
            try {
                if (!socket.isClosed()) socket.close();
            } catch (Exception ignored) {}
        }
    }

    private void proxyM3u8(Socket socket, String m3u8Url) throws IOException {
        Request request = new Request.Builder()
                .url(m3u8Url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .build();
        Response response = ApiClient.getClient().newCall(request).execute();
        // The upstream status code is passed on to the client as the error code.
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            sendError(socket, response.code(), "Upstream failed");
            return;
        }

        String content = response.body().string();
        List<String> processedLines = new ArrayList<>();
        URI base = URI.create(m3u8Url);
        String[] lines = content.split("\n");
        
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("#")) {
                // Only KEY, MEDIA and MAP tags get their quoted URI rewritten, and only the first
                // URI=" in the line is replaced. Other tags pass through unchanged.
                if ((line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-MEDIA:") || line.startsWith("#EXT-X-MAP:"))
                        && line.contains("URI=\"")) {
                    int start = line.indexOf("URI=\"") + 5;
                    int end = line.indexOf("\"", start);
                    if (end > start) {
                        String uri = line.substring(start, end);
                        String absUri = base.resolve(uri).toString();
                        String proxiedUri = "http://127.0.0.1:" + mPort + "/" + mToken + "/proxy?url=" + URLEncoder.encode(absUri, "UTF-8");
                        line = line.substring(0, start) + proxiedUri + line.substring(end);
                    }
                }
                processedLines.add(line);
            } else {
                // Untagged lines are segment or variant-playlist URIs, so each is replaced wholly
                // by a proxied address; a nested playlist therefore comes back through proxyM3u8.
                String absUrl = base.resolve(line).toString();
                String proxyUrl = "http://127.0.0.1:" + mPort + "/" + mToken + "/proxy?url=" + URLEncoder.encode(absUrl, "UTF-8");
                processedLines.add(proxyUrl);
            }
        }

        // Runs after rewriting, so the tags it inserts are never mistaken for URIs.
        List<String> sanitizedLines = sanitizeM3u8Lines(processedLines);
        String output = joinM3u8Lines(sanitizedLines);
        byte[] bytes = output.getBytes(StandardCharsets.UTF_8);
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append("HTTP/1.1 200 OK\r\n");
        headerBuilder.append("Content-Type: application/vnd.apple.mpegurl\r\n");
        // Uses the UTF-8 byte count, which matches what is written even when the text has
        // multibyte characters.
        headerBuilder.append("Content-Length: ").append(bytes.length).append("\r\n");
        headerBuilder.append("Connection: close\r\n\r\n");

        OutputStream out = socket.getOutputStream();
        out.write(headerBuilder.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Any PLAYLIST-TYPE tag becomes VOD and empty lines are dropped. Unless a STREAM-INF tag is
     * present, a VOD type tag is added when none exists and ENDLIST is appended when missing, so
     * the list reads as complete.
     */
    private List<String> sanitizeM3u8Lines(List<String> lines) {
        List<String> sanitized = new ArrayList<>();
        boolean hasStreamInf = false;
        boolean hasPlaylistType = false;
        boolean hasEndList = false;

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;

            if (trimmed.startsWith("#EXT-X-STREAM-INF")) {
                hasStreamInf = true;
            }
            if (trimmed.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                sanitized.add("#EXT-X-PLAYLIST-TYPE:VOD");
                hasPlaylistType = true;
            } else if (trimmed.equals("#EXT-X-ENDLIST")) {
                sanitized.add(trimmed);
                hasEndList = true;
            } else {
                sanitized.add(trimmed);
            }
        }

        if (!hasStreamInf) {
            if (!hasPlaylistType) {
                // The tag goes just after #EXTM3U when that is the first line, otherwise at the
                // top.
                int index = (!sanitized.isEmpty() && sanitized.get(0).startsWith("#EXTM3U")) ? 1 : 0;
                sanitized.add(index, "#EXT-X-PLAYLIST-TYPE:VOD");
            }
            if (!hasEndList) {
                sanitized.add("#EXT-X-ENDLIST");
            }
        }
        return sanitized;
    }

    /**
     * Every line, the last included, ends with a newline.
     */
    private String joinM3u8Lines(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append("\n");
        }
        return builder.toString();
    }

    /**
     * Copies the upstream body to the client in 16 KB chunks without buffering it whole. The
     * client's Range header is forwarded so seeking works. The status (such as 206),
     * Content-Length and Content-Range are copied, and Content-Type defaults to video/mp2t when
     * upstream omits it.
     */
    private void proxyMediaStream(Socket socket, String mediaUrl, String rangeHeader) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(mediaUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        
        if (rangeHeader != null && !rangeHeader.isEmpty()) {
            builder.header("Range", rangeHeader);
        }
        
        Response response = ApiClient.getClient().newCall(builder.build()).execute();
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            sendError(socket, response.code(), "Upstream failed");
            return;
        }

        int code = response.code();
        StringBuilder headers = new StringBuilder("HTTP/1.1 ")
                .append(code)
                .append(" ")
                .append(code == 206 ? "Partial Content" : "OK")
                .append("\r\n");
        
        headers.append("Accept-Ranges: bytes\r\n");
        String contentType = response.header("Content-Type");
        headers.append("Content-Type: ").append(contentType != null ? contentType : "video/mp2t").append("\r\n");
        
        String contentLength = response.header("Content-Length");
        if (contentLength != null) {
            headers.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        
        String contentRange = response.header("Content-Range");
        if (contentRange != null) {
            headers.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        
        headers.append("Connection: close\r\n\r\n");

        try {
            OutputStream out = socket.getOutputStream();
            out.write(headers.toString().getBytes(StandardCharsets.UTF_8));

            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            response.close();
        }
    }

    /**
     * Sends a best-effort plain-text error. Write errors are ignored because handleSocket closes
     * the socket afterwards.
     */
    private void sendError(Socket socket, int code, String message) {
        try {
            OutputStream out = socket.getOutputStream();
            String error = "HTTP/1.1 " + code + " Error\r\nContent-Type: text/plain\r\nContent-Length: " + message.length() + "\r\nConnection: close\r\n\r\n" + message;
            out.write(error.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignored) {}
    }

    /**
     * Returns an ASCII form of the URL, or an empty string for null. When URI parsing succeeds,
     * toASCIIString percent-encodes non-ASCII characters. When it fails, each character above 127
     * is URL-encoded on its own and every other character, spaces included, is kept.
     */
    public static String toSafeUrl(String rawUrl) {
        if (rawUrl == null) return "";
        try {
            URI uri = URI.create(rawUrl);
            return uri.toASCIIString();
        } catch (Exception e) {
            // percent-encode non-ASCII characters when the URL cannot be parsed
            StringBuilder sb = new StringBuilder();
            for (char c : rawUrl.toCharArray()) {
                if (c > 127) {
                    try {
                        sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8"));
                    } catch (Exception e2) {
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
