/*
 * Plays one video at a time through an IjkMediaPlayer that openVideo creates anew for each URI,
 * and draws it into a SurfaceView child that onMeasure sizes to the chosen ratio. Callers set a
 * URI and then call start, pause, seekTo and the getters. Requests made before the asynchronous
 * prepare finishes are kept in mTargetState and mSeekWhenPrepared, and the prepared callback
 * replays them. Player callbacks update mCurrentState, refresh the picture size and then pass the
 * event to the caller's listener, if one is set. Both openVideo and the surface callback attach
 * the display, so the picture appears whether the player or the surface exists first.
 */
package com.cybetix.immovie.legacy.core;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cybetix.immovie.legacy.util.LogHelper;
import com.cybetix.immovie.legacy.util.PrefHelper;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 基于 IjkPlayer 的视频播放视图：画面渲染到居中的 SurfaceView，按 PrefHelper 的四种画面比例缩放。
 * Each opened video gets a fresh IjkMediaPlayer. start() before the player is prepared is
 * remembered and takes effect once it is. All calls are safe with no player.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    /**
     * Codes for mCurrentState and mTargetState. isInPlaybackState treats ERROR, IDLE and PREPARING
     * as states in which the player must not be driven; every other code lets calls reach it.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private final SurfaceView mSurfaceView;
    /**
     * Set while the surface exists and null once it is destroyed. openVideo hands it to a new
     * player only when it is already set.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Null before the first open and after release or stopPlayback. Each openVideo replaces it,
     * and the prepared callback compares against it to ignore a player that has since been
     * replaced.
     */
    private IMediaPlayer mMediaPlayer;
    private Uri mUri;
    /**
     * Kept with the URI so that openVideo can pass the same headers to each new player.
     */
    private Map<String, String> mHeaders;
    private int mCurrentState = STATE_IDLE;
    /**
     * The state asked for by the caller, reached once the player allows it: STATE_PLAYING after a
     * start() while preparing, for example.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * A seek asked for before prepared, applied on prepare. -1 means none.
     */
    private long mSeekWhenPrepared = -1L;

    /**
     * Read only by onMeasure, so a change takes effect on the next layout pass.
     */
    private int mAspectRatio = PrefHelper.RATIO_16_9;
    /**
     * Picture size reported by the player, 0 until known. Both are reset for every new video, so
     * RATIO_ORIGINAL fills the space until the new size arrives.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created once and kept for the view's whole life. Its callback tracks the holder whether
        // or not a player exists.
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(mSurfaceCallback);
        // The MATCH_PARENT sizes are never used as given, because onMeasure measures this child
        // with exact sizes; Gravity.CENTER is what centres the smaller box.
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        // The path is parsed as a URI string and opened with no headers.
        setVideoURI(Uri.parse(path), null);
    }

    /**
     * @param headers sent with the stream's HTTP requests; null or empty for none
     */
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        mUri = uri;
        mHeaders = headers;
        // A seek still pending for the previous video must not be applied to the new one.
        mSeekWhenPrepared = -1L;
        openVideo();
        // openVideo has just reset the picture size, so lay out again for RATIO_ORIGINAL.
        requestLayout();
    }

    private void openVideo() {
        // With no URI nothing is opened, and any existing player is left as it is.
        if (mUri == null) return;
        // The target state survives, so a start() that came first still applies.
        release(false);
        mVideoWidth = 0;
        mVideoHeight = 0;
        // The hardware-decode option must be set on the player before setDataSource and
        // prepareAsync.
        IjkMediaPlayer player = new IjkMediaPlayer();
        // 每次打开视频时读取硬解设置，设置变更对下一个视频生效
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec",
                PrefHelper.isHardwareDecode(getContext()) ? 1 : 0);
        // These are the view's own listeners. They keep the state fields current and then call the
        // caller's listeners.
        player.setOnPreparedListener(mPreparedListener);
        player.setOnCompletionListener(mCompletionListener);
        player.setOnErrorListener(mErrorListener);
        player.setOnInfoListener(mInfoListener);
        player.setOnBufferingUpdateListener(mBufferingUpdateListener);
        player.setOnSeekCompleteListener(mSeekCompleteListener);
        // Assigned before preparing, so that when onPrepared checks mMediaPlayer against mp it
        // recognises this player as the current one.
        mMediaPlayer = player;
        try {
            if (mHeaders != null && !mHeaders.isEmpty()) {
                player.setDataSource(mUri.toString(), mHeaders);
            } else {
                player.setDataSource(mUri.toString());
            }
            // If the surface does not exist yet, surfaceCreated attaches it later.
            if (mSurfaceHolder != null) {
                player.setDisplay(mSurfaceHolder);
            }
            player.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LogHelper.e(TAG, "Unable to open " + mUri, e);
            // An open failure takes the same path as a player error: the state becomes ERROR and
            // the caller's error listener gets MEDIA_ERROR_UNKNOWN. The failed player stays in
            // mMediaPlayer until the next open or release.
            mErrorListener.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void start() {
        // The player is driven only in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED. In any
        // other state only the target is recorded, and onPrepared acts on it.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // Pausing while prepared but not started only records PAUSED as the target, which stops
        // onPrepared from starting playback.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * In ms; 0 while unknown (not prepared, or a live stream).
     */
    public long getDuration() {
        // A negative duration from the player is clamped to 0.
        return isInPlaybackState() ? Math.max(0L, mMediaPlayer.getDuration()) : 0L;
    }

    public long getCurrentPosition() {
        // Returns 0 until prepared, even if a seek is pending.
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0L;
    }

    /**
     * Before prepared, the seek is kept and applied once prepared.
     */
    public void seekTo(long msec) {
        // Repeated early seeks overwrite each other, so only the last one is applied on prepare.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = -1L;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * Stops and releases the player; nothing plays until a video is set again.
     */
    public void stopPlayback() {
        // Unlike release(false), this also clears the target, so a pending start is dropped.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    /**
     * Releases the player, if any.
     * @param clearTargetState also forget a pending start or pause
     */
    public void release(boolean clearTargetState) {
        // The player is released without calling stop first.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * @param ratio one of PrefHelper.RATIO_16_9, RATIO_MATCH_PARENT, RATIO_4_3, RATIO_ORIGINAL; any
     *              other value is taken as RATIO_ORIGINAL, as the player's ratio button labels it
     */
    public void setAspectRatio(int ratio) {
        // Any int is accepted; onMeasure maps unknown values to the original-ratio branch.
        mAspectRatio = ratio;
        requestLayout();
    }

    /**
     * These listeners are read at each callback, so they may be set before or after a video is
     * opened. Passing null removes one.
     */
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    /**
     * Takes the picture size from the player, if it knows it, and lays out again when it changed.
     */
    private void updateVideoSize(IMediaPlayer mp) {
        // Called on prepare and on the first rendered frame. A size of 0 is ignored so that an
        // unknown size never collapses the layout.
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        if (width > 0 && height > 0 && (width != mVideoWidth || height != mVideoHeight)) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    }

    /**
     * The view fills what its parent gives it; the SurfaceView gets the largest box of the chosen
     * ratio that fits, and FrameLayout centres it. For example, 1920x1200 gives a 1920x1080 box for
     * 16:9 and a 1600x1200 box for 4:3.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the full spec size for EXACTLY and AT_MOST, and the suggested
        // minimum for UNSPECIFIED.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Padding is taken off, and the result is clamped at 0 so that tiny sizes never go
        // negative.
        int availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int availableHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        float aspect;
        switch (mAspectRatio) {
            case PrefHelper.RATIO_16_9:
                aspect = 16f / 9f;
                break;
            case PrefHelper.RATIO_4_3:
                aspect = 4f / 3f;
                break;
            case PrefHelper.RATIO_MATCH_PARENT:
                aspect = 0f;
                break;
            default: // RATIO_ORIGINAL: the video's own aspect once known, else fill.
                // For example, a 1280x720 video gives 1280/720 ≈ 1.78.
                aspect = mVideoWidth > 0 && mVideoHeight > 0 ? (float) mVideoWidth / mVideoHeight : 0f;
                break;
        }
        int boxWidth = availableWidth;
        int boxHeight = availableHeight;
        // If the ratio is 0, or either side of the space is 0, the surface takes the whole
        // available area.
        if (aspect > 0f && availableWidth > 0 && availableHeight > 0) {
            // When the space is wider than the ratio, height limits the box. For example,
            // 2560x1080 at 16:9 gives 1080 × 1.78 = 1920 < 2560, so the box is 1920x1080.
            if (availableWidth > availableHeight * aspect) {
                boxWidth = Math.round(availableHeight * aspect);
            } else {
                boxHeight = Math.round(availableWidth / aspect);
            }
        }
        // EXACTLY forces the SurfaceView to take exactly the computed box.
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(boxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(boxHeight, MeasureSpec.EXACTLY));
    }

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Kept so that openVideo can attach the surface to a player created later.
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                // Detaches the display so the player no longer renders into the destroyed surface.
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // PREPARED is set before the caller's listener runs, so start and seekTo called from
            // inside the listener reach the player.
            mCurrentState = STATE_PREPARED;
            updateVideoSize(mp);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // The listener may have started, seeked, stopped or opened another video.
            if (mMediaPlayer != mp) return;
            if (mSeekWhenPrepared >= 0) {
                // The player is now in a playback state, so seekTo applies the seek and clears
                // mSeekWhenPrepared.
                seekTo(mSeekWhenPrepared);
            }
            // If the caller's listener already called start, the state is PLAYING and the player
            // is not started twice.
            if (mTargetState == STATE_PLAYING && mCurrentState != STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target is overwritten too, so an older pending start no longer applies. A later
            // start() restarts playback because COMPLETED counts as a playback state.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            LogHelper.w(TAG, "Error " + what + "," + extra + " playing " + mUri);
            mCurrentState = STATE_ERROR;
            // After an error isInPlaybackState is false, so start, pause and seekTo only record
            // requests until a new video is opened.
            mTargetState = STATE_ERROR;
            // Returns true only when the caller's listener handled the error; with no listener,
            // false goes back to the player.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // The size is read again once frames render, in case it was unknown at prepare.
                updateVideoSize(mp);
            }
            // Returns true only when the caller's listener handles the event.
            return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    private final IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };
}
