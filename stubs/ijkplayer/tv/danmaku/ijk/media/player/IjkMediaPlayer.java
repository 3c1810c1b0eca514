/*
 * Stand-in for the native ijkplayer library, which no registry serves and which cannot run here.
 * Written for this project, with only the members that the app calls. It does no decoding: it
 * reads what it is given (the data source, an HLS playlist and its first segment) to report
 * prepared or error, and plays back on a clock.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * prepareAsync fetches the data source off the main thread: http(s) through HttpURLConnection with
 * the given headers (and Basic auth from a {@code user:password@} in the URL), a plain path or
 * file:// from disk. An HLS playlist (a body starting with #EXTM3U) gives the sum of its #EXTINF
 * durations, and its first segment is fetched too; other media are only read for their first bytes
 * and have an unknown duration (0). Once prepared, the position runs on
 * {@link SystemClock#uptimeMillis()} while started. Every listener is called on the main thread.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final int TIMEOUT_MS = 15000;
    /**
     * How much of a source is read to tell a playlist from media, and all that is read of media.
     */
    private static final int PROBE_BYTES = 8192;
    private static final int MAX_PLAYLIST_BYTES = 4 * 1024 * 1024;
    /**
     * A master playlist leads to a media playlist; deeper nesting is refused.
     */
    private static final int MAX_PLAYLIST_DEPTH = 3;

    /**
     * Options as given to setOption: category → (name → value).
     */
    private final Map<Integer, Map<String, Long>> mOptions = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mDataSource;
    private Map<String, String> mHeaders;
    private SurfaceHolder mSurfaceHolder;

    /**
     * Bumped by prepareAsync and stop, so that a fetch which is no longer wanted reports nothing.
     */
    private int mPrepareGeneration;
    private boolean mPrepared;
    private boolean mReleased;
    private boolean mPlaying;
    private boolean mRenderingStarted;
    private long mDurationMs;
    /**
     * The position at mStartedAtMs while playing, the frozen position otherwise.
     */
    private long mPositionMs;
    private long mStartedAtMs;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;

    private final Runnable mCompletionRunnable = new Runnable() {
        @Override
        public void run() {
            mPositionMs = mDurationMs;
            mPlaying = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public void setOption(int category, String name, long value) {
        Map<String, Long> options = mOptions.get(category);
        if (options == null) {
            options = new HashMap<>();
            mOptions.put(category, options);
        }
        options.put(name, value);
    }

    public void setDataSource(String path) throws IOException {
        setDataSource(path, null);
    }

    /**
     * @param headers sent with every HTTP request of this source; may be null
     */
    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        if (mReleased) {
            throw new IllegalStateException("Player released");
        }
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Empty data source");
        }
        mDataSource = path;
        mHeaders = headers != null ? new HashMap<>(headers) : null;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (mReleased || mDataSource == null) {
            throw new IllegalStateException(mReleased ? "Player released" : "No data source");
        }
        final int generation = ++mPrepareGeneration;
        final String source = mDataSource;
        final Map<String, String> headers = mHeaders;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long durationMs = probe(source, headers);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onProbed(generation, durationMs);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "Cannot open " + source + ": " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onProbeFailed(generation);
                        }
                    });
                }
            }
        }, "IjkMediaPlayer-prepare");
        thread.setDaemon(true);
        thread.start();
    }

    private void onProbed(int generation, long durationMs) {
        if (mReleased || generation != mPrepareGeneration) return;
        mPrepared = true;
        mDurationMs = durationMs;
        mPositionMs = 0L;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
        // The prepared listener may have stopped or released this player.
        if (mPrepared && mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, 100);
        }
    }

    private void onProbeFailed(int generation) {
        if (mReleased || generation != mPrepareGeneration) return;
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
        }
    }

    /**
     * Does nothing before prepared. Started at the end, playback restarts from 0.
     */
    @Override
    public void start() throws IllegalStateException {
        if (!mPrepared || mPlaying) return;
        if (mDurationMs > 0 && mPositionMs >= mDurationMs) {
            mPositionMs = 0L;
        }
        mPlaying = true;
        mStartedAtMs = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (!mRenderingStarted) {
            mRenderingStarted = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                    }
                }
            });
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        if (!mPlaying) return;
        mPositionMs = getCurrentPosition();
        mPlaying = false;
        mHandler.removeCallbacks(mCompletionRunnable);
    }

    /**
     * Stops playback and any fetch in progress; nothing more is reported until prepared again.
     */
    @Override
    public void stop() throws IllegalStateException {
        mPositionMs = getCurrentPosition();
        mPlaying = false;
        mPrepared = false;
        mPrepareGeneration++;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        stop();
        mReleased = true;
        mSurfaceHolder = null;
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
    }

    /**
     * Moves to msec, clamped to [0, duration] when the duration is known, and reports seek
     * completion. Does nothing before prepared.
     */
    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (!mPrepared) return;
        long target = Math.max(0L, msec);
        if (mDurationMs > 0) {
            target = Math.min(mDurationMs, target);
        }
        mPositionMs = target;
        mStartedAtMs = SystemClock.uptimeMillis();
        scheduleCompletion();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletionRunnable);
        if (mPlaying && mDurationMs > 0) {
            mHandler.postDelayed(mCompletionRunnable, Math.max(0L, mDurationMs - mPositionMs));
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!mPlaying) return mPositionMs;
        long position = mPositionMs + SystemClock.uptimeMillis() - mStartedAtMs;
        return mDurationMs > 0 ? Math.min(mDurationMs, position) : position;
    }

    /**
     * Always 0: nothing is decoded, so the picture size is never known.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    // ---- Reading the source (runs off the main thread) ----

    /**
     * Opens the source as the player would and returns its duration in ms, 0 when unknown.
     */
    private static long probe(String source, Map<String, String> headers) throws IOException {
        URL url = toUrl(source);
        for (int depth = 0; depth < MAX_PLAYLIST_DEPTH; depth++) {
            Resource resource = read(url, headers);
            if (resource.playlist == null) {
                return 0L; // Plain media: only its first bytes were read.
            }
            double seconds = 0;
            boolean nextIsVariant = false;
            String firstUri = null;
            boolean firstIsVariant = false;
            for (String raw : resource.playlist.split("\r\n|\r|\n")) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    seconds += parseExtinf(line);
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    nextIsVariant = true;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (firstUri == null) {
                        firstUri = line;
                        firstIsVariant = nextIsVariant;
                    }
                    nextIsVariant = false;
                }
            }
            if (firstUri == null) {
                return Math.round(seconds * 1000);
            }
            URL next = new URL(resource.url, firstUri);
            if (firstIsVariant) {
                // A master playlist: its first variant is the media playlist.
                url = next;
                continue;
            }
            read(next, headers); // The first segment.
            return Math.round(seconds * 1000);
        }
        throw new IOException("Playlists nested too deep: " + source);
    }

    /**
     * "#EXTINF:9.97,title" gives 9.97. Negative (as in "#EXTINF:-1" of channel lists) or
     * unreadable durations count as 0.
     */
    private static double parseExtinf(String line) {
        String value = line.substring("#EXTINF:".length());
        int end = 0;
        while (end < value.length() && value.charAt(end) != ',' && !Character.isWhitespace(value.charAt(end))) {
            end++;
        }
        try {
            double seconds = Double.parseDouble(value.substring(0, end));
            return seconds > 0 && !Double.isInfinite(seconds) ? seconds : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static URL toUrl(String source) throws MalformedURLException {
        String lower = source.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file:")) {
            return new URL(source);
        }
        if (lower.matches("^[a-z][a-z0-9+.-]*:.*")) {
            throw new MalformedURLException("Unsupported protocol: " + source);
        }
        return new File(source).toURI().toURL();
    }

    private static Resource read(URL url, Map<String, String> headers) throws IOException {
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            try (InputStream in = new FileInputStream(toFile(url))) {
                return new Resource(url, readPlaylistOrHead(in));
            }
        }
        if (!"http".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(url.getProtocol())) {
            throw new MalformedURLException("Unsupported protocol: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            boolean hasAuthorization = false;
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() == null || header.getValue() == null) continue;
                    conn.setRequestProperty(header.getKey(), header.getValue());
                    hasAuthorization |= "Authorization".equalsIgnoreCase(header.getKey());
                }
            }
            String userInfo = decodedUserInfo(url);
            if (userInfo != null && !hasAuthorization) {
                // As ffmpeg does with credentials in the URL.
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(userInfo.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                return new Resource(conn.getURL(), readPlaylistOrHead(in));
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * "user%40x:p%3Ass" in the URL gives "user@x:p:ss".
     */
    private static String decodedUserInfo(URL url) {
        if (url.getUserInfo() == null) return null;
        try {
            String decoded = url.toURI().getUserInfo();
            if (decoded != null) return decoded;
        } catch (URISyntaxException ignored) {
            // Falls back to the raw form.
        }
        return url.getUserInfo();
    }

    private static File toFile(URL url) {
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(url.getPath());
        }
    }

    /**
     * Reads the first bytes; only a playlist is read to the end. Returns the playlist's text, or
     * null for anything else.
     */
    private static String readPlaylistOrHead(InputStream in) throws IOException {
        byte[] head = new byte[PROBE_BYTES];
        int length = 0;
        int n;
        while (length < head.length && (n = in.read(head, length, head.length - length)) > 0) {
            length += n;
        }
        int offset = length >= 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb
                && (head[2] & 0xff) == 0xbf ? 3 : 0; // UTF-8 byte order mark
        String start = new String(head, offset, Math.min(length - offset, 7), StandardCharsets.US_ASCII);
        if (!"#EXTM3U".equals(start)) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(head, offset, length - offset);
        byte[] buffer = new byte[PROBE_BYTES];
        while ((n = in.read(buffer)) > 0) {
            if (body.size() + n > MAX_PLAYLIST_BYTES) {
                throw new IOException("Playlist too large");
            }
            body.write(buffer, 0, n);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final class Resource {
        /**
         * Where it was read from, after redirects: the base for relative URIs in a playlist.
         */
        final URL url;
        final String playlist;

        Resource(URL url, String playlist) {
            this.url = url;
            this.playlist = playlist;
        }
    }
}
