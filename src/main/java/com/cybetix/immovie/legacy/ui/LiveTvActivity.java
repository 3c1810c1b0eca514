/*
 * Runs a full-screen live TV player that is driven by remote-control keys. onCreate finds the
 * views, adds an IjkVideoView to the video container and sets up both list adapters. It then asks
 * LiveSourceManager for channels; the success callback builds category names, fills the channel
 * list and plays the remembered or first channel. Every channel or line change goes through
 * playChannel, which bumps mSessionId so that only the newest asynchronous URL resolution reaches
 * the player. onKeyDown sends keys either to the drawer or to channel and line switching, and a
 * main-thread Handler hides the OSD banner after 3.5 s and the drawer after 8 s.
 */
package com.cybetix.immovie.legacy.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.model.LiveChannel;
import com.cybetix.immovie.legacy.model.LiveLine;
import com.cybetix.immovie.legacy.source.LiveSourceManager;
import com.cybetix.immovie.legacy.ui.adapter.CategoryAdapter;
import com.cybetix.immovie.legacy.ui.adapter.ChannelAdapter;
import com.cybetix.immovie.legacy.util.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 专为智能电视（Android TV）遥控器操作设计的全屏电视直播播放器，
 * 展示 OSD 频道栏与频道列表抽屉。
 */
public class LiveTvActivity extends Activity {

    /**
     * Log tag used by LogHelper when starting a resolved stream throws.
     */
    private static final String TAG = "LiveTvActivity";

    // 播放器核心
    private IjkVideoView mVideoView;
    /**
     * The player view is added here, and focus returns here when the drawer closes.
     */
    private FrameLayout mFlVideoContainer;

    // 电台模式展示区域
    private LinearLayout mFlRadioStage;
    /**
     * The radio stage is shown only when the played channel isRadio. It carries the channel name
     * and the current program, or a fallback text when the program is null or empty.
     */
    private TextView mTvRadioName;
    private TextView mTvRadioDesc;

    // 加载与错误状态
    private ProgressBar mPbLoading;
    private TextView mTvError;

    // OSD 频道横幅组件
    private LinearLayout mLlOsdBanner;
    private TextView mTvOsdNumber;
    private TextView mTvOsdName;
    private TextView mTvOsdLine;

    // 频道/分组抽屉面
    private LinearLayout mLlChannelDrawer;
    private RecyclerView mRvCategories;
    private RecyclerView mRvChannels;

    // 适配器体系
    private CategoryAdapter mCategoryAdapter;
    private ChannelAdapter mChannelAdapter;

    // 数据和状态
    private final List<LiveChannel> mAllChannels = new ArrayList<>();
    /**
     * Filtered subset for the chosen category, rebuilt in place by filterChannelsByCategory and
     * handed to the channel adapter. Up/down switching uses mAllChannels instead, so it ignores
     * the filter.
     */
    private final List<LiveChannel> mDisplayedChannels = new ArrayList<>();
    /**
     * Holds "全部" and "收藏" first, then each distinct trimmed group name in first-seen order.
     */
    private final List<String> mCategories = new ArrayList<>();

    /**
     * Stays null until the first playChannel call; onResume restarts playback only once this is
     * set.
     */
    private LiveChannel mCurrentChannel;
    /**
     * Index into the current channel's lines, already clamped by playChannel. It drives left/right
     * line switching and the "(n/total)" OSD label.
     */
    private int mCurrentLineIndex = 0;
    private long mSessionId = 0; // 用于丢弃过期的异步线路解析结果
    /**
     * Time of the last Back press that only showed the exit toast; a second press within 2000 ms
     * finishes the activity.
     */
    private long mLastBackPressTime = 0;

    // 系统调度
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // 延迟隐藏控制任务
    private final Runnable mHideOsdRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLlOsdBanner != null) {
                mLlOsdBanner.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Posted by resetDrawerTimer and removed by dismissDrawer, so the drawer closes 8 s after the
     * last key press or list click.
     */
    private final Runnable mHideDrawerRunnable = new Runnable() {
        @Override
        public void run() {
            dismissDrawer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏显示并保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_live_tv);

        // initViews must run first: initPlayer adds the video view to mFlVideoContainer, and
        // setupAdapters uses the RecyclerViews found there.
        initViews();
        initPlayer();
        setupAdapters();

        // 初始化直播源抽象管理
        LiveSourceManager.getInstance().init(this);
        // The manager is initialised before loading because loading, favorites and the
        // last-channel lookup all go through it. The results come back through a callback.
        loadLiveChannels();
    }

    private void initViews() {
        mFlVideoContainer = findViewById(R.id.fl_video_container);
        mFlRadioStage = findViewById(R.id.fl_radio_stage);
        mTvRadioName = findViewById(R.id.tv_radio_name);
        mTvRadioDesc = findViewById(R.id.tv_radio_desc);

        mPbLoading = findViewById(R.id.pb_live_loading);
        mTvError = findViewById(R.id.tv_live_error);

        mLlOsdBanner = findViewById(R.id.ll_osd_banner);
        mTvOsdNumber = findViewById(R.id.tv_osd_number);
        mTvOsdName = findViewById(R.id.tv_osd_name);
        mTvOsdLine = findViewById(R.id.tv_osd_line);

        mLlChannelDrawer = findViewById(R.id.ll_channel_drawer);
        mRvCategories = findViewById(R.id.rv_categories);
        mRvChannels = findViewById(R.id.rv_channels);
    }

    private void initPlayer() {
        // 创建播放器并铺满视频容器
        mVideoView = new IjkVideoView(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFlVideoContainer.addView(mVideoView, lp);

        // 监听事件
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Preparing ends here: hide the spinner and any old error, then start at once.
                // playChannel only sets the URI.
                mPbLoading.setVisibility(View.GONE);
                mTvError.setVisibility(View.GONE);
                mVideoView.start();
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Buffering during playback shows the spinner again; the end of buffering or the
                // first rendered frame hides it. Returning true marks the info as handled.
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mPbLoading.setVisibility(View.VISIBLE);
                } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END ||
                           what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mPbLoading.setVisibility(View.GONE);
                }
                return true;
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The message tells the user to press left or right, which calls switchLineDelta.
                // This handler does not pick another line itself, and returning true marks the
                // error as handled.
                mPbLoading.setVisibility(View.GONE);
                mTvError.setText("该频道播放遇到问题，按左/右键切换线路");
                mTvError.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    private void setupAdapters() {
        // 分组索引适配器
        mRvCategories.setLayoutManager(new LinearLayoutManager(this));
        mCategoryAdapter = new CategoryAdapter(this);
        mRvCategories.setAdapter(mCategoryAdapter);
        mCategoryAdapter.setListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(String category, int position) {
                resetDrawerTimer(); // 有交互时重置自动隐藏计时器
                // Replaces the channel list with the clicked category; the drawer stays open.
                filterChannelsByCategory(category);
            }
        });

        // 频道列表适配器
        mRvChannels.setLayoutManager(new LinearLayoutManager(this));
        mChannelAdapter = new ChannelAdapter(this);
        mRvChannels.setAdapter(mChannelAdapter);
        mChannelAdapter.setListener(new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onChannelClick(LiveChannel channel, int position) {
                resetDrawerTimer(); // 有交互时重置自动隐藏计时器
                playChannel(channel, 0); // 手动点击频道从第 1 条线路起播
                dismissDrawer(); // 选择完毕后收起抽屉
            }
        });
    }

    /**
     * 读取并组装频道列表源
     */
    private void loadLiveChannels() {
        // The spinner stays up until one of the two callbacks hides it.
        mPbLoading.setVisibility(View.VISIBLE);
        LiveSourceManager.getInstance().reloadChannels(new LiveSourceManager.Callback<List<LiveChannel>>() {
            @Override
            public void onSuccess(List<LiveChannel> channels) {
                mPbLoading.setVisibility(View.GONE);
                // Clearing before adding makes a reload replace the list rather than append to it;
                // a null list is treated like an empty one.
                mAllChannels.clear();
                if (channels != null) {
                    mAllChannels.addAll(channels);
                }

                // With no channels it stops here, so categories are never built and nothing plays.
                if (mAllChannels.isEmpty()) {
                    mTvError.setText("未获取到可用直播频道，请检查网络或配置");
                    mTvError.setVisibility(View.VISIBLE);
                    return;
                }

                // 构建并设置分组视图
                buildCategories();
                // Categories must be built from mAllChannels before the adapter gets them.
                mCategoryAdapter.setCategories(mCategories);

                // 默认加载全部频道
                filterChannelsByCategory("全部");

                // 优先恢复上次播放的频道，否则播放第一个频道
                String lastId = LiveSourceManager.getInstance().getLastChannelId();
                LiveChannel target = null;
                for (LiveChannel ch : mAllChannels) {
                    if (ch.getId().equals(lastId)) {
                        target = ch;
                        break;
                    }
                }
                // Falls back to the first channel when no channel id matches the stored id, for
                // example when the source no longer has that channel.
                if (target == null) {
                    target = mAllChannels.get(0);
                }
                playChannel(target, 0);
            }

            @Override
            public void onError(Exception e) {
                mPbLoading.setVisibility(View.GONE);
                mTvError.setText("加载直播源失败：" + e.getMessage());
                mTvError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void buildCategories() {
        // LinkedHashSet keeps insertion order and drops duplicates. For example, groups "News", "
        // News " and "Sports" give 全部, 收藏, News, Sports. Null or blank groups are skipped.
        Set<String> groupSet = new LinkedHashSet<>();
        groupSet.add("全部");
        groupSet.add("收藏");
        for (LiveChannel ch : mAllChannels) {
            String g = ch.getGroup();
            if (g != null && !g.trim().isEmpty()) {
                groupSet.add(g.trim());
            }
        }
        mCategories.clear();
        mCategories.addAll(groupSet);
    }

    private void filterChannelsByCategory(String category) {
        // "全部" copies every channel, "收藏" asks the manager whether each channel id is a favorite,
        // and any other name is compared with the channel's trimmed group.
        mDisplayedChannels.clear();
        if ("全部".equals(category)) {
            mDisplayedChannels.addAll(mAllChannels);
        } else if ("收藏".equals(category)) {
            for (LiveChannel ch : mAllChannels) {
                if (LiveSourceManager.getInstance().isFavorite(ch.getId())) {
                    mDisplayedChannels.add(ch);
                }
            }
        } else {
            for (LiveChannel ch : mAllChannels) {
                if (category.equals(ch.getGroup().trim())) {
                    mDisplayedChannels.add(ch);
                }
            }
        }
        mChannelAdapter.setChannels(mDisplayedChannels);
    }

    /**
     * 播放指定频道
     * @param channel 直播频道实体
     * @param lineIndex 播放线路索引
     */
    private void playChannel(LiveChannel channel, int lineIndex) {
        // A null channel is ignored, leaving the current state unchanged.
        if (channel == null) return;
        mCurrentChannel = channel;
        List<LiveLine> lines = channel.getLines();
        if (lines == null || lines.isEmpty()) {
            // The previous channel's stream stops, and the new session drops a line of it that is
            // still being resolved.
            ++mSessionId;
            if (mVideoView != null) mVideoView.stopPlayback();
            // Offline channels show their own reason text; other channels with no lines show a
            // generic message.
            mTvError.setText(channel.isOffline() ? channel.getOfflineReason() : "该频道暂无可用播放线路");
            mTvError.setVisibility(View.VISIBLE);
            mPbLoading.setVisibility(View.GONE);
            return;
        }

        // 保证线路在合法范围内
        if (lineIndex < 0 || lineIndex >= lines.size()) {
            lineIndex = 0;
        }
        mCurrentLineIndex = lineIndex;
        final LiveLine line = lines.get(mCurrentLineIndex);

        // 更新最近在播频道软存储
        LiveSourceManager.getInstance().setLastChannelId(channel.getId());
        // The id is saved before resolution, so even a channel that then fails is restored on the
        // next launch. The adapter highlights the same id.
        mChannelAdapter.setActiveChannelId(channel.getId());

        // 显示加载动画并清除遗留错误
        mPbLoading.setVisibility(View.VISIBLE);
        // Clears an error left over from the previous channel or line.
        mTvError.setVisibility(View.GONE);

        // 展示 OSD
        showOsdBanner(channel, line);

        // 处理电台模式
        if (channel.isRadio()) {
            // Radio channels still go through the same resolve-and-play path below; only the stage
            // overlay differs.
            mFlRadioStage.setVisibility(View.VISIBLE);
            mTvRadioName.setText(channel.getName());
            mTvRadioDesc.setText(channel.getCurrentProgram() != null && !channel.getCurrentProgram().isEmpty() ? 
                    channel.getCurrentProgram() : "正在收听广播电台");
        } else {
            mFlRadioStage.setVisibility(View.GONE);
        }

        // 递增会话 ID，频繁切台时忽略过期的回调
        final long currentSession = ++mSessionId;

        // 异步解析线路 URL 真链接
        LiveSourceManager.getInstance().resolveLineUrl(line, false, new LiveSourceManager.Callback<String>() {
            @Override
            public void onSuccess(String finalUrl) {
                // Drops results from superseded calls. For example, two quick Down presses create
                // sessions 5 and 6, and a result for session 5 arriving later is ignored.
                if (currentSession != mSessionId || isFinishing()) return;

                try {
                    // The line's headers are copied into a new map, so adding a default User-Agent
                    // leaves the line's own map untouched. The default is added only when the line
                    // has not set one.
                    Map<String, String> headers = new HashMap<>(line.getHeaders());
                    if (!headers.containsKey("User-Agent")) {
                        headers.put("User-Agent", "Lavf/58.29.100");
                    }
                    // 调用 IjkPlayer 核心进行起播
                    mVideoView.stopPlayback();
                    // The previous stream is stopped before the new URI is set; the onPrepared
                    // listener then starts playback.
                    mVideoView.setVideoURI(Uri.parse(finalUrl), headers);
                } catch (Exception e) {
                    // A failure while starting is logged and shown as an error instead of escaping
                    // the callback.
                    LogHelper.e(TAG, "Failed to start live stream", e);
                    mPbLoading.setVisibility(View.GONE);
                    mTvError.setText("流解析错误：" + e.getMessage());
                    mTvError.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                // Uses the same stale-session check as onSuccess, so an old failure cannot
                // overwrite a newer channel's state.
                if (currentSession != mSessionId || isFinishing()) return;
                mPbLoading.setVisibility(View.GONE);
                mTvError.setText("解析播放线路失败：" + e.getMessage());
                mTvError.setVisibility(View.VISIBLE);
            }
        });
    }

    // 显示 OSD 频道横幅
    private void showOsdBanner(LiveChannel channel, LiveLine line) {
        // Pads the number to at least two digits: 7 becomes "07", while 123 stays "123".
        mTvOsdNumber.setText(String.format("%02d", channel.getNumber()));
        mTvOsdName.setText(channel.getName());
        String lineLabel = line != null ? line.getLabel() : "默认线路";
        // The "(n/total)" suffix appears only for more than one line; for example, index 1 of 3
        // lines gives "(2/3)".
        int total = channel.getLines() != null ? channel.getLines().size() : 1;
        if (total > 1) {
            lineLabel = lineLabel + " (" + (mCurrentLineIndex + 1) + "/" + total + ")";
        }
        mTvOsdLine.setText(lineLabel);

        mLlOsdBanner.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the 3.5 s countdown on each switch.
        mHandler.removeCallbacks(mHideOsdRunnable);
        mHandler.postDelayed(mHideOsdRunnable, 3500);
    }

    /**
     * 上下切台
     * @param direction -1 为上一个，+1 为下一个
     */
    private void switchChannelDelta(int direction) {
        if (mAllChannels.isEmpty()) return;
        // Finds the current channel by id in the full list; when it is not found, or nothing is
        // playing yet, playback starts from the first channel.
        int currentIndex = -1;
        for (int i = 0; i < mAllChannels.size(); i++) {
            if (mCurrentChannel != null && mCurrentChannel.getId().equals(mAllChannels.get(i).getId())) {
                currentIndex = i;
                break;
            }
        }

        int nextIndex;
        if (currentIndex < 0) {
            nextIndex = 0;
        } else {
            // Wraps around both ends. With 10 channels, -1 from index 0 gives -1 % 10 = -1, then
            // +10 = 9; +1 from index 9 gives 0.
            nextIndex = (currentIndex + direction) % mAllChannels.size();
            if (nextIndex < 0) {
                nextIndex += mAllChannels.size();
            }
        }

        playChannel(mAllChannels.get(nextIndex), 0);
    }

    /**
     * 线路左右切换
     * @param direction -1 为上一条线路，+1 为下一条线路
     */
    private void switchLineDelta(int direction) {
        if (mCurrentChannel == null) return;
        List<LiveLine> lines = mCurrentChannel.getLines();
        // A channel with one line or none cannot switch lines, so only a toast is shown.
        if (lines == null || lines.size() <= 1) {
            Toast.makeText(this, "当前频道仅有 1 条线路", Toast.LENGTH_SHORT).show();
            return;
        }

        // Wraps the same way; with 3 lines, +1 from index 2 gives 0.
        int nextLineIndex = (mCurrentLineIndex + direction) % lines.size();
        if (nextLineIndex < 0) {
            nextLineIndex += lines.size();
        }
        playChannel(mCurrentChannel, nextLineIndex);
    }

    // 弹出频道列表抽屉
    private void showDrawer() {
        // The banner is hidden and its pending hide cancelled while the drawer covers the screen.
        mHandler.removeCallbacks(mHideOsdRunnable);
        mLlOsdBanner.setVisibility(View.GONE);
        mLlChannelDrawer.setVisibility(View.VISIBLE);
        resetDrawerTimer();

        // 若在播放频道，定位列表至该行
        if (mCurrentChannel != null) {
            // The position is negative when the channel is not in the displayed list, such as
            // under another category; then no scroll happens.
            int pos = mChannelAdapter.getPositionForChannelId(mCurrentChannel.getId());
            if (pos >= 0) {
                mRvChannels.scrollToPosition(pos);
            }
        }
        // Focus goes to the channel list so the D-pad moves through it.
        mRvChannels.requestFocus();
    }

    private void dismissDrawer() {
        // Cancels the pending auto-hide so it cannot fire later on a drawer that was reopened.
        mHandler.removeCallbacks(mHideDrawerRunnable);
        mLlChannelDrawer.setVisibility(View.GONE);
        // 重返播放器焦点
        if (mFlVideoContainer != null) {
            mFlVideoContainer.requestFocus();
        }
    }

    private void resetDrawerTimer() {
        // Removing first keeps only one pending hide, restarting the 8 s countdown.
        mHandler.removeCallbacks(mHideDrawerRunnable);
        mHandler.postDelayed(mHideDrawerRunnable, 8000); // 频道列表界面 8 秒后自动收起
    }

    /**
     * 键盘遥控器事件拦截
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs for every key, drawer open or not; when the drawer is closed, the later
        // dismissDrawer only hides it again and moves focus to the video container.
        resetDrawerTimer(); // 重置抽屉超时

        boolean isDrawerVisible = (mLlChannelDrawer != null && mLlChannelDrawer.getVisibility() == View.VISIBLE);

        if (isDrawerVisible) {
            // 处理频道抽屉内部遥控器逻辑
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismissDrawer();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left moves focus from channels to categories only when the channel list has it;
                // otherwise the key falls through to default handling.
                if (mRvChannels.hasFocus()) {
                    mRvCategories.requestFocus();
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (mRvCategories.hasFocus()) {
                    mRvChannels.requestFocus();
                    return true;
                }
            }
            // Up, down, center and other keys go to default handling so the RecyclerViews can
            // navigate and click.
            return super.onKeyDown(keyCode, event);
        }

        // 不在抽屉模式下，直接拦截播放器快捷键
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                switchChannelDelta(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchChannelDelta(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switchLineDelta(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switchLineDelta(1);
                return true;
            // Center, Enter and Menu all open the drawer.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                showDrawer();
                return true;
            case KeyEvent.KEYCODE_BACK:
                long now = System.currentTimeMillis();
                // For example, a first press at 10000 ms is recorded; a press at 11500 ms is 1500
                // ms later and finishes, while one at 12500 ms shows the toast again and becomes
                // the new start.
                if (now - mLastBackPressTime < 2000) {
                    finish();
                } else {
                    mLastBackPressTime = now;
                    Toast.makeText(this, "再按一次退出电视直播", Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        // Keys not handled above, such as volume, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes only after a channel has been chosen.
        if (mVideoView != null && mCurrentChannel != null) {
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both pending hide runnables so they do not run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }
}
