/*
 * Stand-in for the native ijkplayer library, which no registry serves and which cannot run here.
 * Written for this project, with only the members that the app calls. It does no decoding.
 */
package tv.danmaku.ijk.media.player;

import android.view.SurfaceHolder;

/**
 * The player as IjkVideoView drives it. Every listener is called on the main thread.
 */
public interface IMediaPlayer {
    /**
     * onInfo what: the first frame of video has been shown after playback first started.
     */
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    /**
     * onError what: an error with no more specific code.
     */
    int MEDIA_ERROR_UNKNOWN = 1;
    /**
     * onError extra: the data source could not be read (failed connection, non-2xx status,
     * missing file).
     */
    int MEDIA_ERROR_IO = -1004;

    void setDisplay(SurfaceHolder sh);

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void release();

    void seekTo(long msec) throws IllegalStateException;

    boolean isPlaying();

    /**
     * In ms; 0 while unknown.
     */
    long getDuration();

    long getCurrentPosition();

    int getVideoWidth();

    int getVideoHeight();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * @return true if the error was handled
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        /**
         * @param percent 0–100, how much of the media is buffered
         */
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }
}
