/*
 * Plays one title in a full-screen player driven mainly by a TV remote, either from a direct URL
 * passed in the intent or from a detail record fetched from the configured source site. In the
 * detail path, the routes (play groups) and their episodes fill two lists, and the current route
 * and episode indices choose which episode URL goes through the local proxy into the video view.
 * Failed routes are tracked so playback can move on to the next usable route. Same-named titles
 * found on other sites are appended as extra routes. Key presses are batched into one delayed
 * seek, with a settling target that keeps the shown position steady while the player catches up.
 * Progress is saved to history on pause, on back and on destroy, and restored once on the first
 * prepare.
 */
package com.cybetix.immovie.legacy.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.core.LocalProxyServer;
import com.cybetix.immovie.legacy.db.DbHelper;
import com.cybetix.immovie.legacy.model.Episode;
import com.cybetix.immovie.legacy.model.FavoriteItem;
import com.cybetix.immovie.legacy.model.HistoryItem;
import com.cybetix.immovie.legacy.model.PlayGroup;
import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.source.DsxSourceService;
import com.cybetix.immovie.legacy.source.SourceManager;
import com.cybetix.immovie.legacy.source.UnifiedSourceService;
import com.cybetix.immovie.legacy.ui.adapter.EpisodeAdapter;
import com.cybetix.immovie.legacy.ui.adapter.RouteAdapter;
import com.cybetix.immovie.legacy.util.PlayerLineHelper;
import com.cybetix.immovie.legacy.util.PrefHelper;
import com.cybetix.immovie.legacy.util.SeekAccumulator;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * How long the top and bottom bars stay up after the last showControls call before
     * hideControls runs.
     */
    private static final int AUTO_HIDE_OVERLAY_DELAY_MS = 5000;
    /**
     * The seek preview HUD is hidden this long after the last seek key press.
     */
    private static final int AUTO_HIDE_HUD_DELAY_MS = 1500;
    /**
     * Seek presses that come within this window of each other are merged. Only the final
     * accumulated target is sent to the player.
     */
    private static final int SEEK_COMMIT_DELAY_MS = 600;
    /**
     * A seek counts as settled once the reported position is within this many milliseconds of the
     * requested target.
     */
    private static final int SEEK_SETTLE_TOLERANCE_MS = 1000;

    private FrameLayout mFlRoot;
    private IjkVideoView mVideoView;

    // 顶栏
    private LinearLayout mLlTopBar;
    private TextView mTvTitle;
    private TextView mTvSub;
    private Button mBtnFavorite;
    private Button mBtnAspectRatio;

    // 底栏
    private LinearLayout mLlBottomBar;
    private Button mBtnPlayPause;
    private SeekBar mSbPlayer;
    private TextView mTvPlayerTime;
    private Button mBtnToggleEpisodes;
    private Button mBtnToggleRoutes;

    // 快进快退预览浮层
    private LinearLayout mLlSeekHud;
    private TextView mTvSeekDelta;
    private TextView mTvSeekTime;

    // 缓冲圈
    private ProgressBar mPbBuffering;

    // 线路切换浮动 Panel (Overlay)
    private LinearLayout mLlRoutePanel;
    private RecyclerView mRvRoutes;

    // 剧集侧拉抽屉 (Drawer)
    private LinearLayout mLlEpisodeDrawer;
    private RecyclerView mRvEpisodes;

    // 适配器
    private RouteAdapter mRouteAdapter;
    private EpisodeAdapter mEpisodeAdapter;

    // 数据上下文
    private String mVodId;
    private String mVodName;
    private String mVodPic;
    private String mSourceName;
    private String mSourceApi;

    private String mDirectPlayUrl;
    private VodItem mVodItem;
    /**
     * Both indices point into mVodItem's play groups and into the selected group's episodes. Every
     * play path reads them, so they must be changed before playCurrentEpisode runs, never after.
     */
    private int mCurrentRouteIndex = 0;
    private int mCurrentEpisodeIndex = 0;
    /**
     * Set after the first prepared callback whether or not a seek happened, so later prepares
     * (next episode, failover, manual switch) start from the beginning.
     */
    private boolean mHasRestoredBreakpoint = false;

    /**
     * Only a default; onCreate replaces it with the saved preference before the views are set up.
     */
    private int mCurrentRatio = PrefHelper.RATIO_16_9;
    private final SeekAccumulator mSeekAccumulator = new SeekAccumulator();
    /**
     * -1 means no seek is in flight. Any other value is the position the player was asked to
     * reach, and getAuthoritativePosition reports it until the player gets close.
     */
    private long mSeekSettlingTargetMs = -1L;
    /**
     * Cleaned site names already handled by the alternative-source search, so a site that reports
     * several result groups is merged only once.
     */
    private final Set<String> mSearchedAlternativeSources = new HashSet<>();

    /**
     * Routes that errored during the current episode attempt. Manual route or episode picks clear
     * it, so a user choice gives every route another chance.
     */
    private final Set<Integer> mFailedRouteIndices = new HashSet<>();

    /**
     * All runnables below run on the main thread, so they can touch views and the shared index and
     * seek fields without locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second, so once started by the prepared listener it runs until
     * onDestroy removes all handler callbacks. updateProgress does nothing while the video is not
     * playing.
     */
    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, 1000);
        }
    };

    private final Runnable mHideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    private final Runnable mHideHudRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLlSeekHud != null) {
                mLlSeekHud.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Delayed by handleSeek and cancelled or run early by cancelPendingSeek, commitPendingSeek,
     * onPause and onDestroy.
     */
    private final Runnable mCommitSeekRunnable = this::commitPendingSeek;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // Every extra may be null. Each later use checks for that: history and favorites need
        // mVodId, and the titles fall back to placeholder text.
        mVodId = getIntent().getStringExtra("extra_vod_id");
        mVodName = getIntent().getStringExtra("extra_vod_name");
        mVodPic = getIntent().getStringExtra("extra_vod_pic");
        mSourceName = getIntent().getStringExtra("extra_source_name");
        mSourceApi = getIntent().getStringExtra("extra_source_api");

        mDirectPlayUrl = getIntent().getStringExtra("play_url");
        
        // The saved ratio is read before initViews, because initViews applies it to the video view
        // and the button label.
        mCurrentRatio = PrefHelper.getAspectRatio(this);

        // Order matters: adapters must exist before setupListeners registers click handlers on
        // them, and the favorite button must be bound before checkFavoriteStatus sets its text.
        initViews();
        setupAdapters();
        setupListeners();
        checkFavoriteStatus();

        // A direct URL skips the detail fetch, so mVodItem stays null. Route lists, failover,
        // auto-next and history saving then have nothing to act on.
        if (!TextUtils.isEmpty(mDirectPlayUrl)) {
            playDirectUrl(mDirectPlayUrl);
        } else {
            loadVideoDetail();
        }
    }

    private void initViews() {
        mFlRoot = findViewById(R.id.fl_player_root);
        mVideoView = findViewById(R.id.video_view);
        mLlTopBar = findViewById(R.id.ll_top_bar);
        mTvTitle = findViewById(R.id.tv_player_title);
        mTvSub = findViewById(R.id.tv_player_sub);
        mBtnFavorite = findViewById(R.id.btn_favorite);
        mBtnAspectRatio = findViewById(R.id.btn_aspect_ratio);

        mLlBottomBar = findViewById(R.id.ll_bottom_bar);
        mBtnPlayPause = findViewById(R.id.btn_play_pause);
        mSbPlayer = findViewById(R.id.sb_player);
        mTvPlayerTime = findViewById(R.id.tv_player_time);
        mBtnToggleEpisodes = findViewById(R.id.btn_toggle_episodes);
        mBtnToggleRoutes = findViewById(R.id.btn_toggle_routes);

        mLlSeekHud = findViewById(R.id.ll_seek_hud);
        mTvSeekDelta = findViewById(R.id.tv_seek_delta);
        mTvSeekTime = findViewById(R.id.tv_seek_time);
        mPbBuffering = findViewById(R.id.pb_buffering);

        mLlRoutePanel = findViewById(R.id.ll_route_panel);
        mRvRoutes = findViewById(R.id.rv_routes);

        mLlEpisodeDrawer = findViewById(R.id.ll_episode_drawer);
        mRvEpisodes = findViewById(R.id.rv_episodes);

        // 为各种控制按钮设置硬件遥控器交互焦点变动样式（TV模式适配）
        TvFocusHelper.setupButtonFocus(mBtnFavorite);
        TvFocusHelper.setupButtonFocus(mBtnAspectRatio);
        TvFocusHelper.setupButtonFocus(mBtnPlayPause);
        TvFocusHelper.setupButtonFocus(mBtnToggleEpisodes);
        TvFocusHelper.setupButtonFocus(mBtnToggleRoutes);

        // Shows a placeholder until loadVideoDetail returns a name.
        mTvTitle.setText(mVodName != null ? mVodName : "正在加载...");
        mTvSub.setText("源: " + (mSourceName != null ? mSourceName : "默认"));
        updateAspectRatioText();
        mVideoView.setAspectRatio(mCurrentRatio);
    }

    private void setupAdapters() {
        // 线路适配器（水平方向）
        mRvRoutes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mRouteAdapter = new RouteAdapter(this);
        mRvRoutes.setAdapter(mRouteAdapter);

        // 剧集适配器（水平方向）
        mRvEpisodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mEpisodeAdapter = new EpisodeAdapter(this);
        mRvEpisodes.setAdapter(mEpisodeAdapter);
    }

    private void setupListeners() {
        mBtnFavorite.setOnClickListener(v -> toggleFavorite());
        mBtnPlayPause.setOnClickListener(v -> togglePlayPause());

        mBtnToggleEpisodes.setOnClickListener(v -> toggleEpisodes());
        mBtnToggleRoutes.setOnClickListener(v -> toggleRoutes());
        mBtnAspectRatio.setOnClickListener(v -> cycleAspectRatio());

        // A route pick keeps the current episode index. updateEpisodeListForCurrentRoute resets it
        // to 0 when the new route has fewer episodes.
        mRouteAdapter.setOnRouteClickListener((group, position) -> {
            mFailedRouteIndices.clear();
            mCurrentRouteIndex = position;
            updateEpisodeListForCurrentRoute();
            mLlRoutePanel.setVisibility(View.GONE); // 收起 Overlay
            playCurrentEpisode();
        });

        mEpisodeAdapter.setOnEpisodeClickListener((episode, position) -> {
            mFailedRouteIndices.clear();
            mCurrentEpisodeIndex = position;
            mLlEpisodeDrawer.setVisibility(View.GONE); // 收起 Drawer
            playCurrentEpisode();
        });

        // 视频引擎回调
        mVideoView.setOnPreparedListener(mp -> {
            mPbBuffering.setVisibility(View.GONE);
            restoreBreakpointIfNeeded();
            mHandler.post(mProgressUpdater);
            mBtnPlayPause.setText("暂停");
        });

        // The buffering percent goes straight into secondary progress, which matches the primary
        // progress being drawn as a 0 to 100 percentage in updateProgress.
        mVideoView.setOnBufferingUpdateListener((mp, percent) -> {
            if (mSbPlayer != null) {
                mSbPlayer.setSecondaryProgress(percent);
            }
        });

        // Completion moves to the next episode of the same route, or only shows a toast at the
        // last one.
        mVideoView.setOnCompletionListener(mp -> playNextEpisodeIfAvailable());

        // The failure toast is shown only when no other route is left to try. The listener returns
        // true in both branches.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            if (!tryAutoFailoverLine()) {
                mPbBuffering.setVisibility(View.GONE);
                Toast.makeText(VideoPlayerActivity.this, "播放失败，按上键可换源或切换备用线路", Toast.LENGTH_LONG).show();
            }
            return true;
        });

        // Once the player reports the seek done, the settling target is dropped and the real
        // position is used again.
        mVideoView.setOnSeekCompleteListener(mp -> mSeekSettlingTargetMs = -1L);
    }

    /**
     * Plays a URL handed in through the intent, with no route or episode context. Any pending seek
     * from an earlier source is discarded first.
     */
    private void playDirectUrl(String playUrl) {
        cancelPendingSeek();
        mPbBuffering.setVisibility(View.VISIBLE);
        mTvSub.setText("直接播放: " + (mVodName != null ? mVodName : "本地流"));
        
        // 直接播放的链接同样经本地代理转发
        String finalPlayUrl = LocalProxyServer.getInstance().getProxyUrl(playUrl);
        
        mVideoView.setVideoPath(finalPlayUrl);
        mVideoView.start();
        showControls();
    }

    /**
     * Reads the stored state so the button label is right on entry; without a vod id the button
     * keeps its layout text.
     */
    private void checkFavoriteStatus() {
        if (TextUtils.isEmpty(mVodId)) return;
        boolean isFav = DbHelper.getInstance().isFavorite(mVodId);
        mBtnFavorite.setText(isFav ? "★ 已收藏" : "+ 收藏");
    }

    /**
     * The database is asked each time instead of caching the state, so the toggle always flips
     * what is actually stored.
     */
    private void toggleFavorite() {
        if (TextUtils.isEmpty(mVodId)) return;
        boolean isFav = DbHelper.getInstance().isFavorite(mVodId);
        if (isFav) {
            DbHelper.getInstance().removeFavorite(mVodId);
            mBtnFavorite.setText("+ 收藏");
            Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
        } else {
            FavoriteItem item = new FavoriteItem();
            item.setVodId(mVodId);
            item.setVodName(mVodName);
            item.setVodPic(mVodPic);
            item.setSourceName(mSourceName);
            item.setSourceApi(mSourceApi);
            // Remarks come from the fetched detail when it is loaded, and otherwise are empty.
            item.setRemarks(mVodItem != null ? mVodItem.getRemarks() : "");
            DbHelper.getInstance().addFavorite(item);
            mBtnFavorite.setText("★ 已收藏");
            Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the site from the source name given in the intent, or falls back to the active
     * site. With neither it only shows a toast, so nothing plays.
     */
    private void loadVideoDetail() {
        mPbBuffering.setVisibility(View.VISIBLE);
        VodSite site = !TextUtils.isEmpty(mSourceName) ? SourceManager.getInstance().getSiteByName(mSourceName) : null;
        if (site == null) {
            site = SourceManager.getInstance().getActiveSite();
        }
        if (site == null) {
            mPbBuffering.setVisibility(View.GONE);
            Toast.makeText(this, "影视源未初始化", Toast.LENGTH_SHORT).show();
            return;
        }

        UnifiedSourceService.getInstance().getDetail(site, mVodId, mVodName, new UnifiedSourceService.DetailCallback() {
            @Override
            public void onSuccess(VodItem item) {
                mVodItem = item;
                if (!TextUtils.isEmpty(item.getName())) {
                    mVodName = item.getName(); // 使用详情页返回的名称
                }
                mTvTitle.setText(mVodName);
                
                // The calls below run in a set order. The route is chosen first. The history
                // episode is then loaded, so that updateEpisodeListForCurrentRoute can clamp it
                // against that route and highlight it. Playback starts next. The alternative
                // search starts last, so its routes are appended after the chosen index.
                if (!item.getPlayGroups().isEmpty()) {
                    // 依据当前影视源选取最佳线路
                    mCurrentRouteIndex = PlayerLineHelper.findBestRouteIndex(item.getPlayGroups(), mSourceName);
                    
                    mRouteAdapter.setData(item.getPlayGroups(), mCurrentRouteIndex);
                    
                    // 进入时若检测到该影片本地有历史剧集断点，自动跳转至上次观看剧集
                    checkHistoryBreakpoint();
                    
                    updateEpisodeListForCurrentRoute();
                    
                    playCurrentEpisode();
                    
                    // 在后台搜索其他影视源，把同名影片的线路归并进来作为备用
                    loadMultiSourceAlternatives();
                } else {
                    mPbBuffering.setVisibility(View.GONE);
                    Toast.makeText(VideoPlayerActivity.this, "暂无可用播放线路", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                mPbBuffering.setVisibility(View.GONE);
                Toast.makeText(VideoPlayerActivity.this, "拉取详情失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 在后台搜索其他影视源站点，把同名影片的备用播放线路拼接到线路列表中
     */
    private void loadMultiSourceAlternatives() {
        if (TextUtils.isEmpty(mVodName)) return;
        UnifiedSourceService.getInstance().searchAll(mVodName, new UnifiedSourceService.MultiSearchCallback() {
            @Override
            public void onGroupAdded(UnifiedSourceService.SearchResultGroup group) {
                // The site name is cut at the first "|" and trimmed, so "Alpha|hd" and "Alpha"
                // count as the same site. The result is also used as the prefix for merged route
                // names.
                String cleanSourceName = group.site.getName().split("\\|")[0].trim();
                if (mSearchedAlternativeSources.contains(cleanSourceName)) return;
                mSearchedAlternativeSources.add(cleanSourceName);
                
                // 在搜出来的搜索结果中，找出精准匹配名称且不等于当前 ID 的影片
                for (VodItem v : group.items) {
                    // Assumes items from search results carry non-null names and ids.
                    if (v.getName().equals(mVodName) && !v.getId().equals(mVodId)) {
                        // 查询该备用影视源站点的详情，把它的所有播放线路合并到主线列表中
                        UnifiedSourceService.getInstance().getDetail(group.site, v.getId(), v.getName(), new UnifiedSourceService.DetailCallback() {
                            @Override
                            public void onSuccess(VodItem detail) {
                                if (mVodItem != null && detail != null && !detail.getPlayGroups().isEmpty()) {
                                    for (PlayGroup g : detail.getPlayGroups()) {
                                        // Merged routes are renamed "site·route", for example
                                        // "Alpha·line1", so they can be told apart in the route
                                        // list.
                                        g.setFromName(cleanSourceName + "·" + g.getFromName());
                                        // Appending keeps every existing index valid, so
                                        // mCurrentRouteIndex and mFailedRouteIndices still point
                                        // at the same routes. The new routes then also become
                                        // failover candidates.
                                        mVodItem.getPlayGroups().add(g);
                                    }
                                    // 刷新线路列表
                                    mRouteAdapter.setData(mVodItem.getPlayGroups(), mCurrentRouteIndex);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // 归并备用影视源失败忽略
                            }
                        });
                        // Stops after the first matching item in this site's results.
                        break;
                    }
                }
            }

            @Override
            public void onSearchComplete(List<UnifiedSourceService.SearchResultGroup> results) {
            }
        });
    }

    /**
     * Restores only the episode index. The playback position is applied later, in
     * restoreBreakpointIfNeeded, once the player is prepared.
     */
    private void checkHistoryBreakpoint() {
        if (TextUtils.isEmpty(mVodId)) return;
        HistoryItem history = DbHelper.getInstance().getHistory(mVodId);
        if (history != null && history.getEpisodeIndex() >= 0) {
            mCurrentEpisodeIndex = history.getEpisodeIndex();
        }
    }

    /**
     * Puts the current route's episodes into the episode list and resets out-of-range indices to
     * 0. For example, episode index 20 on a 12-episode route becomes 0, and a route index past the
     * list end also becomes 0.
     */
    private void updateEpisodeListForCurrentRoute() {
        if (mVodItem == null || mVodItem.getPlayGroups().isEmpty()) return;
        if (mCurrentRouteIndex >= mVodItem.getPlayGroups().size()) {
            mCurrentRouteIndex = 0;
        }
        PlayGroup currentGroup = mVodItem.getPlayGroups().get(mCurrentRouteIndex);
        mRouteAdapter.setSelectedPosition(mCurrentRouteIndex);

        if (mCurrentEpisodeIndex >= currentGroup.getEpisodes().size()) {
            mCurrentEpisodeIndex = 0;
        }
        mEpisodeAdapter.setData(currentGroup.getEpisodes(), mCurrentEpisodeIndex);
    }

    /**
     * Needs mCurrentRouteIndex to be in range, which updateEpisodeListForCurrentRoute enforces.
     * Routes with no episodes are skipped silently.
     */
    private void playCurrentEpisode() {
        if (mVodItem == null || mVodItem.getPlayGroups().isEmpty()) return;
        PlayGroup currentGroup = mVodItem.getPlayGroups().get(mCurrentRouteIndex);
        if (currentGroup.getEpisodes().isEmpty()) return;

        // Any pending or settling seek belongs to the old source, so it is dropped before the new
        // one loads.
        cancelPendingSeek();
        Episode currentEpisode = currentGroup.getEpisodes().get(mCurrentEpisodeIndex);
        mTvSub.setText("线路: " + currentGroup.getFromName() + " | 当前: " + currentEpisode.getName());
        mPbBuffering.setVisibility(View.VISIBLE);

        String url = currentEpisode.getUrl().trim();
        // http(s) URLs and absolute paths are treated as playable and go straight to the proxy.
        // Anything else is passed to the resolver first.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("/")) {
            // 将原始播放地址包装为本地代理地址
            String finalPlayUrl = LocalProxyServer.getInstance().getProxyUrl(url);

            mVideoView.setVideoPath(finalPlayUrl);
            mVideoView.start();
            showControls();
        } else {
            // 非直链地址需先解析出真实播放地址
            final int routeIndex = mCurrentRouteIndex, episodeIndex = mCurrentEpisodeIndex;
            DsxSourceService.resolvePlayUrl(url, new DsxSourceService.Callback<String>() {
                @Override
                public void onSuccess(String realUrl) {
                    // A result for a route or episode that is no longer the current one is dropped.
                    if (routeIndex != mCurrentRouteIndex || episodeIndex != mCurrentEpisodeIndex) return;
                    // 解析出的真实播放地址同样经本地代理转发
                    String finalPlayUrl = LocalProxyServer.getInstance().getProxyUrl(realUrl);

                    mVideoView.setVideoPath(finalPlayUrl);
                    mVideoView.start();
                    showControls();
                }

                @Override
                public void onError(Exception e) {
                    // A stale error is ignored too, so an old request cannot trigger failover away
                    // from a newer choice.
                    if (routeIndex != mCurrentRouteIndex || episodeIndex != mCurrentEpisodeIndex) return;
                    if (!tryAutoFailoverLine()) {
                        mPbBuffering.setVisibility(View.GONE);
                        Toast.makeText(VideoPlayerActivity.this, "解析播放地址失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Stays on the current route. The adapter selection moves to the next episode before playback
     * so the highlight follows it.
     */
    private void playNextEpisodeIfAvailable() {
        if (mVodItem == null || mVodItem.getPlayGroups().isEmpty()) return;
        PlayGroup currentGroup = mVodItem.getPlayGroups().get(mCurrentRouteIndex);
        if (mCurrentEpisodeIndex + 1 < currentGroup.getEpisodes().size()) {
            mCurrentEpisodeIndex++;
            mEpisodeAdapter.setSelectedPosition(mCurrentEpisodeIndex);
            playCurrentEpisode();
            Toast.makeText(this, "正在为您自动播放下一集", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "全部剧集已播放完毕", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Seeks only when the saved position is more than 5 s in and, if the duration is known, more
     * than 10 s before the end. For example, with a 600000 ms duration a saved 595000 is skipped,
     * because 595000 is not less than 590000, and a saved 300000 is restored.
     */
    private void restoreBreakpointIfNeeded() {
        if (mHasRestoredBreakpoint || TextUtils.isEmpty(mVodId)) return;
        HistoryItem history = DbHelper.getInstance().getHistory(mVodId);
        if (history != null && history.getPositionMs() > 5000) {
            long duration = mVideoView.getDuration();
            if (duration <= 0 || history.getPositionMs() < duration - 10000) {
                mVideoView.seekTo(history.getPositionMs());
                // Marks the restore target as settling so the progress bar shows it instead of 0
                // while the seek runs.
                mSeekSettlingTargetMs = history.getPositionMs();
                Toast.makeText(this, "已为您恢复至上次播放进度 " + formatDuration(history.getPositionMs()), Toast.LENGTH_LONG).show();
            }
        }
        mHasRestoredBreakpoint = true;
    }

    /**
     * Needs a loaded detail and a vod id. It records the current route's episode index and name,
     * its original URL (not the proxy URL), and the settled position.
     */
    private void saveCurrentHistory() {
        if (TextUtils.isEmpty(mVodId) || mVodItem == null) return;
        long pos = getAuthoritativePosition();
        long dur = mVideoView.getDuration();
        // When both values are 0 or less, nothing has played yet, so an existing history entry is
        // not overwritten.
        if (pos <= 0 && dur <= 0) return;

        PlayGroup currentGroup = mVodItem.getPlayGroups().get(mCurrentRouteIndex);
        if (currentGroup.getEpisodes().isEmpty()) return;
        Episode currentEpisode = currentGroup.getEpisodes().get(mCurrentEpisodeIndex);

        HistoryItem item = new HistoryItem();
        item.setVodId(mVodId);
        item.setVodName(mVodName);
        item.setVodPic(mVodPic);
        item.setSourceName(mSourceName);
        item.setSourceApi(mSourceApi);
        item.setEpisodeIndex(mCurrentEpisodeIndex);
        item.setEpisodeName(currentEpisode.getName());
        item.setPlayUrl(currentEpisode.getUrl());
        item.setPositionMs(pos);
        item.setDurationMs(dur);

        DbHelper.getInstance().saveHistory(item);
    }

    /**
     * Only runs while playing, so the bar freezes while paused. Example: pos 30000 and dur 120000
     * give a progress of 25.
     */
    private void updateProgress() {
        if (mVideoView == null || !mVideoView.isPlaying()) return;
        long pos = getAuthoritativePosition();
        long dur = mVideoView.getDuration();
        if (dur > 0) {
            mSbPlayer.setProgress((int) (pos * 100 / dur));
            mTvPlayerTime.setText(formatDuration(pos) + " / " + formatDuration(dur));
        }
    }

    /**
     * Drops leftover milliseconds and floors negative values at 0. For example, 3725000 gives
     * "01:02:05" and 65000 gives "01:05".
     */
    private String formatDuration(long ms) {
        long totalSeconds = Math.max(0L, ms / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0
                ? String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Returns the requested seek target while the player is still far from it, and the real
     * position once within tolerance. Example: target 120000 and current 100000 give 120000. Once
     * current reaches 119500, the gap of 500 is under 1000, so the target is cleared and 119500 is
     * returned.
     */
    private long getAuthoritativePosition() {
        long currentPosition = mVideoView.getCurrentPosition();
        if (mSeekSettlingTargetMs < 0L) {
            return currentPosition;
        }

        if (Math.abs(currentPosition - mSeekSettlingTargetMs) < SEEK_SETTLE_TOLERANCE_MS) {
            mSeekSettlingTargetMs = -1L;
            return currentPosition;
        }

        return mSeekSettlingTargetMs;
    }

    /**
     * Throws away the queued commit, any accumulated presses and the settling target, so nothing
     * from a previous source reaches the next one.
     */
    private void cancelPendingSeek() {
        mHandler.removeCallbacks(mCommitSeekRunnable);
        mSeekAccumulator.reset();
        mSeekSettlingTargetMs = -1L;
    }

    /**
     * May be called directly as well as by the timer, so the timer is removed first to prevent a
     * second commit.
     */
    private void commitPendingSeek() {
        mHandler.removeCallbacks(mCommitSeekRunnable);
        if (!mSeekAccumulator.hasPendingSeek()) {
            return;
        }

        long targetMs = mSeekAccumulator.commit();
        long totalDuration = mVideoView.getDuration();
        if (targetMs < 0L || totalDuration <= 0L) {
            return;
        }

        // Keeps the seek within the media. For example, a target of 130000 with a duration of
        // 120000 becomes 120000.
        long clampedTarget = Math.max(0L, Math.min(totalDuration, targetMs));
        // Set before seekTo so progress ticks during the seek show the target instead of the old
        // position.
        mSeekSettlingTargetMs = clampedTarget;
        mVideoView.seekTo(clampedTarget);
        updateProgressAt(clampedTarget, totalDuration);
    }

    /**
     * Draws the bar and time text for a given position without asking the player, which lets
     * previews and commits show their target at once.
     */
    private void updateProgressAt(long position, long totalDuration) {
        if (totalDuration <= 0) {
            return;
        }
        mSbPlayer.setProgress((int) (position * 100 / totalDuration));
        mTvPlayerTime.setText(formatDuration(position) + " / " + formatDuration(totalDuration));
    }

    /**
     * Both branches call showControls, so pressing play or pause also brings up the bars and
     * restarts the auto-hide timer.
     */
    private void togglePlayPause() {
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mBtnPlayPause.setText("播放");
            showControls();
        } else {
            mVideoView.start();
            mBtnPlayPause.setText("暂停");
            showControls();
        }
    }


    /**
     * Each call restarts the 5 s countdown, so any activity keeps the bars up.
     */
    private void showControls() {
        mLlTopBar.setVisibility(View.VISIBLE);
        mLlBottomBar.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mHideOverlayRunnable);
        mHandler.postDelayed(mHideOverlayRunnable, AUTO_HIDE_OVERLAY_DELAY_MS);
    }

    /**
     * Also closes both panels, so the auto-hide timer clears the whole overlay.
     */
    private void hideControls() {
        mLlTopBar.setVisibility(View.GONE);
        mLlBottomBar.setVisibility(View.GONE);
        mLlRoutePanel.setVisibility(View.GONE);
        mLlEpisodeDrawer.setVisibility(View.GONE);
    }

    /**
     * The episode drawer and the route panel are never open together. Opening one closes the
     * other.
     */
    private void toggleEpisodes() {
        if (mLlEpisodeDrawer.getVisibility() == View.VISIBLE) {
            mLlEpisodeDrawer.setVisibility(View.GONE);
        } else {
            mLlRoutePanel.setVisibility(View.GONE);
            mLlEpisodeDrawer.setVisibility(View.VISIBLE);
            showControls(); // 重置自动隐藏
            // 滚到当前集并请求焦点
            mRvEpisodes.post(() -> {
                mRvEpisodes.scrollToPosition(mCurrentEpisodeIndex);
                RecyclerView.ViewHolder holder = mRvEpisodes.findViewHolderForAdapterPosition(mCurrentEpisodeIndex);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            });
        }
    }

    private void toggleRoutes() {
        if (mLlRoutePanel.getVisibility() == View.VISIBLE) {
            mLlRoutePanel.setVisibility(View.GONE);
        } else {
            mLlEpisodeDrawer.setVisibility(View.GONE);
            mLlRoutePanel.setVisibility(View.VISIBLE);
            showControls(); // 重置自动隐藏
            // 滚到当前线路并请求焦点
            mRvRoutes.post(() -> {
                mRvRoutes.scrollToPosition(mCurrentRouteIndex);
                RecyclerView.ViewHolder holder = mRvRoutes.findViewHolderForAdapterPosition(mCurrentRouteIndex);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            });
        }
    }

    /**
     * Steps the stored value through 0 to 3 and saves it at once, so the next player screen opens
     * with the same ratio.
     */
    private void cycleAspectRatio() {
        mCurrentRatio = (mCurrentRatio + 1) % 4;
        PrefHelper.setAspectRatio(this, mCurrentRatio);
        mVideoView.setAspectRatio(mCurrentRatio);
        updateAspectRatioText();
    }

    /**
     * Three named constants get their own labels. Any other value is labelled as the original
     * ratio.
     */
    private void updateAspectRatioText() {
        if (mCurrentRatio == PrefHelper.RATIO_16_9) mBtnAspectRatio.setText("16:9");
        else if (mCurrentRatio == PrefHelper.RATIO_MATCH_PARENT) mBtnAspectRatio.setText("铺满全屏");
        else if (mCurrentRatio == PrefHelper.RATIO_4_3) mBtnAspectRatio.setText("4:3");
        else mBtnAspectRatio.setText("原始比例");
    }

    /**
     * Each press moves the preview by deltaMs from the settled position. The actual seekTo is sent
     * only after the presses stop for SEEK_COMMIT_DELAY_MS.
     */
    private void handleSeek(long deltaMs) {
        long currentMs = getAuthoritativePosition();
        long totalDuration = mVideoView.getDuration();
        // With an unknown duration the press is ignored and nothing is shown.
        if (totalDuration <= 0) return;

        // A negative target from the accumulator means nothing can be previewed. The HUD and the
        // commit timer are then left untouched.
        long previewTargetMs = mSeekAccumulator.update(currentMs, totalDuration, deltaMs);
        if (previewTargetMs < 0L) {
            return;
        }

        mLlSeekHud.setVisibility(View.VISIBLE);

        // 快进快退累加差值文字显示
        long accumulatedDelta = mSeekAccumulator.getAccumulatedDeltaMs();
        // Example: an accumulated delta of -25000 gives sign "-" and 25 s, shown as "[-00:25]".
        String sign = accumulatedDelta >= 0 ? "+" : "-";
        long absDeltaSec = Math.abs(accumulatedDelta) / 1000;
        long sec = absDeltaSec % 60;
        long min = absDeltaSec / 60;
        mTvSeekDelta.setText(String.format(Locale.getDefault(), "[%s%02d:%02d]", sign, min, sec));

        // 快进快退绝对时间文字显示
        mTvSeekTime.setText(formatDuration(previewTargetMs) + " / " + formatDuration(totalDuration));
        updateProgressAt(previewTargetMs, totalDuration);

        // 延迟提交，连续按键合并为一次 seekTo()
        mHandler.removeCallbacks(mCommitSeekRunnable);
        mHandler.postDelayed(mCommitSeekRunnable, SEEK_COMMIT_DELAY_MS);

        // 在预览停止 1.5 秒后，隐藏浮层
        mHandler.removeCallbacks(mHideHudRunnable);
        mHandler.postDelayed(mHideHudRunnable, AUTO_HIDE_HUD_DELAY_MS);

        showControls();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the innermost layer first: route panel, then episode drawer, then the
            // control bars. Only with nothing open does it leave the screen.
            case KeyEvent.KEYCODE_BACK:
                if (mLlRoutePanel.getVisibility() == View.VISIBLE) {
                    mLlRoutePanel.setVisibility(View.GONE);
                    return true;
                } else if (mLlEpisodeDrawer.getVisibility() == View.VISIBLE) {
                    mLlEpisodeDrawer.setVisibility(View.GONE);
                    return true;
                } else if (mLlBottomBar.getVisibility() == View.VISIBLE) {
                    hideControls();
                    return true;
                }
                // Committing first turns a pending seek into the settling target, so the saved
                // history holds where the user was seeking to.
                commitPendingSeek();
                saveCurrentHistory();
                finish();
                return true;

            // Up closes the drawer or opens the route panel. With the panel already open, the key
            // falls through to default handling for focus movement.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mLlEpisodeDrawer.getVisibility() == View.VISIBLE) {
                    // 如果有抽屉则上键取消展开
                    mLlEpisodeDrawer.setVisibility(View.GONE);
                    return true;
                } else if (mLlRoutePanel.getVisibility() == View.GONE) {
                    toggleRoutes();
                    return true;
                }
                break;

            // Mirrors the up key: down closes the route panel or opens the episode drawer, and
            // otherwise falls through.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mLlRoutePanel.getVisibility() == View.VISIBLE) {
                    // 如果有浮框则下键取消展开
                    mLlRoutePanel.setVisibility(View.GONE);
                    return true;
                } else if (mLlEpisodeDrawer.getVisibility() == View.GONE) {
                    toggleEpisodes();
                    return true;
                }
                break;

            // Left and right seek only when no list is open. Otherwise they move focus inside the
            // open list.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mLlEpisodeDrawer.getVisibility() != View.VISIBLE && mLlRoutePanel.getVisibility() != View.VISIBLE) {
                    handleSeek(-10000); // 预览后退 10 秒
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mLlEpisodeDrawer.getVisibility() != View.VISIBLE && mLlRoutePanel.getVisibility() != View.VISIBLE) {
                    handleSeek(10000); // 预览前进 10 秒
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With a list open, the key falls through to default handling, which lets the
                // focused item take the click.
                if (mLlEpisodeDrawer.getVisibility() == View.VISIBLE || mLlRoutePanel.getVisibility() == View.VISIBLE) {
                    // 【遥控器选界面】如果有列表抽屉，执行默认回车动作
                    break;
                } else {
                    // 没有面板时：控制栏隐藏则显示控制栏，否则切换播放/暂停
                    if (mLlBottomBar.getVisibility() == View.GONE) {
                        showControls();
                        mBtnPlayPause.requestFocus();
                        return true;
                    }
                    togglePlayPause();
                    return true;
                }

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayPause();
                return true;

            // Media rewind and fast forward seek in 10 s steps whether or not a panel is open.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                handleSeek(-10000);
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                handleSeek(10000);
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!mVideoView.isPlaying()) mVideoView.start();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (mVideoView.isPlaying()) mVideoView.pause();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Commits and saves before pausing, so the stored position reflects any seek that was still
     * queued.
     */
    @Override
    protected void onPause() {
        super.onPause();
        commitPendingSeek();
        saveCurrentHistory();
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    /**
     * 当前线路出错时，自动切换至下一条未曾报错且有剧集的线路
     */
    private boolean tryAutoFailoverLine() {
        if (mVodItem == null || mVodItem.getPlayGroups().size() <= 1) return false;
        
        // 标记当前线路报错
        mFailedRouteIndices.add(mCurrentRouteIndex);
        
        for (int i = 0; i < mVodItem.getPlayGroups().size(); i++) {
            if (!mFailedRouteIndices.contains(i)) {
                PlayGroup nextGroup = mVodItem.getPlayGroups().get(i);
                if (!nextGroup.getEpisodes().isEmpty()) {
                    Toast.makeText(this, "当前线路异常，已自动为您切换至【" + nextGroup.getFromName() + "】", Toast.LENGTH_SHORT).show();
                    mCurrentRouteIndex = i;
                    // The episode index is kept where possible, so failover tries the same episode
                    // on the new route unless that route is shorter.
                    updateEpisodeListForCurrentRoute();
                    playCurrentEpisode();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Commits before clearing the handler, because clearing would otherwise drop the queued seek.
     * History is saved before stopPlayback, while the view can still report position and duration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        commitPendingSeek();
        mHandler.removeCallbacksAndMessages(null);
        saveCurrentHistory();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
    }
}
