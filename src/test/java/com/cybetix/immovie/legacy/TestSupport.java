package com.cybetix.immovie.legacy;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.core.LocalProxyServer;
import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.source.CmsParser;
import com.cybetix.immovie.legacy.source.JpSourceService;
import com.cybetix.immovie.legacy.ui.VideoPlayerActivity;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.ConnectionPool;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: letting the app's background work and main looper run until a condition
 * holds, starting activities as the app starts them, D-pad keys and clicks, and the player.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper, giving background threads real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that the given one asked for, with the intent it gave. */
    public static Activity startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    public static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the object, for what the app keeps to itself (the player's options). */
    public static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** What a source delivered to its callback. */
    public static class Result<T> implements CmsParser.DataCallback<T>, JpSourceService.Callback<T> {
        public volatile T data;
        public volatile Exception error;

        @Override
        public void onSuccess(T data) {
            this.data = data;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }

        public Result<T> await() {
            waitFor("the source's answer", () -> data != null || error != null);
            return this;
        }

        public T get() {
            if (await().error != null) throw new AssertionError(error);
            return data;
        }
    }

    /** What the function reads off each item, in order: the names shown for a list. */
    public static <T> List<String> names(List<T> items, Function<T, String> name) {
        List<String> out = new ArrayList<>();
        for (T item : items) out.add(name.apply(item));
        return out;
    }

    /** The start of each address that the app's local proxy hands out. */
    public static String proxyPrefix() throws Exception {
        LocalProxyServer proxy = LocalProxyServer.getInstance();
        return "http://127.0.0.1:" + proxy.getPort() + "/" + field(proxy, "mToken") + "/proxy?url=";
    }

    /** Waits until no answer holds one of the app's HTTP connections. */
    public static void connectionsReleased() {
        ConnectionPool pool = ApiClient.getClient().connectionPool();
        waitFor("the connections to be released", () -> pool.connectionCount() == pool.idleConnectionCount());
    }

    /** Lets the app's clock run, for the player's position and the app's timers. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks a row of a list, once it is laid out. */
    public static void pick(Activity activity, int list, int row) {
        RecyclerView rows = activity.findViewById(list);
        waitFor("row " + row, () -> rows.getChildCount() > row);
        rows.getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the player on a title as the app's screens do. */
    public static VideoPlayerActivity openPlayer(String id, String name, String source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("extra_vod_id", id).putExtra("extra_vod_name", name)
                .putExtra("extra_source_name", source);
        return start(VideoPlayerActivity.class, intent);
    }

    /** What the player was given, once it is prepared: the proxied URL's target. */
    public static String playing(VideoPlayerActivity player) throws Exception {
        IjkVideoView view = player.findViewById(R.id.video_view);
        waitFor("the player to prepare", () -> view.getDuration() > 0);
        String source = (String) field(field(view, "mMediaPlayer"), "mDataSource");
        String proxy = proxyPrefix();
        assertTrue(source, source.startsWith(proxy));
        return URLDecoder.decode(source.substring(proxy.length()), "UTF-8");
    }
}
