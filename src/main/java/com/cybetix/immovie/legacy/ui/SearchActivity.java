/*
 * A TV-remote search screen sends one keyword to every enabled source through
 * UnifiedSourceService.searchAll and shows the results in a four-column poster grid, filtered by a
 * sidebar of source tabs. performMultiSourceSearch resets the shared lists mSearchGroups and
 * mDisplayedList and fills placeholder tabs. Each onGroupAdded callback then appends a group and
 * calls updateTabsAndResults, which rebuilds the tabs and calls filterResultsByTab to refill the
 * grid for the selected tab. Key listeners on the back button, keyword field, sidebar and grid
 * move D-pad focus between these areas by hand. Clicking a poster opens VideoPlayerActivity with
 * the item's fields as extras.
 */
package com.cybetix.immovie.legacy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.source.SourceManager;
import com.cybetix.immovie.legacy.source.UnifiedSourceService;
import com.cybetix.immovie.legacy.ui.adapter.SourceTabAdapter;
import com.cybetix.immovie.legacy.ui.adapter.VodPosterAdapter;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 多源拼盘全网搜索页面，支持吸附二级来源滤镜分类、焦点锁定、多源聚合汇流
 */
public class SearchActivity extends AppCompatActivity {

    private TextView mBtnBack;
    private EditText mEtKeyword;
    private TextView mBtnClearInput;
    private Button mBtnSearch;

    private LinearLayout mLlSidebar;
    private RecyclerView mRvSourceTabs;
    private SourceTabAdapter mTabAdapter;

    private TextView mTvStatus;
    private RecyclerView mRvResults;
    private VodPosterAdapter mResultsAdapter;
    private GridLayoutManager mResultsLayoutManager;
    private ProgressBar mPbSearch;
    private LinearLayout mLlEmpty;
    private TextView mTvEmpty;

    /**
     * Groups received for the current search, in arrival order; the only input for tab counts and
     * filtering, and cleared at the start of each new search.
     */
    private final List<UnifiedSourceService.SearchResultGroup> mSearchGroups = new ArrayList<>();
    /**
     * Items now shown in the grid; filterResultsByTab rebuilds it in place, and this same list
     * object is passed to the adapter's setData each time.
     */
    private final List<VodItem> mDisplayedList = new ArrayList<>();
    /**
     * Index into the tab list, where 0 is the "全部" (all) tab; it is kept across searches and reset
     * to 0 in updateTabsAndResults if the tab list becomes shorter than it.
     */
    private int mSelectedTabPos = 0;
    // Numbers each search, so the callbacks of an earlier keyword are ignored.
    private int mSearchId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initViews();
        setupListeners();

        // Focus goes to the keyword field only after views and listeners exist, so the first key
        // press already reaches its key listener.
        TvFocusHelper.requestInitialFocus(mEtKeyword);
    }

    private void initViews() {
        mBtnBack = findViewById(R.id.btn_search_back);
        mEtKeyword = findViewById(R.id.et_search_keyword);
        mBtnClearInput = findViewById(R.id.btn_clear_input);
        mBtnSearch = findViewById(R.id.btn_do_search);

        mLlSidebar = findViewById(R.id.ll_search_sidebar);
        mRvSourceTabs = findViewById(R.id.rv_source_tabs);
        mTvStatus = findViewById(R.id.tv_search_status);
        mRvResults = findViewById(R.id.rv_search_results);
        mPbSearch = findViewById(R.id.pb_search);
        mLlEmpty = findViewById(R.id.ll_search_empty);
        mTvEmpty = findViewById(R.id.tv_search_empty);

        TvFocusHelper.setupButtonFocus(mBtnBack);
        TvFocusHelper.setupButtonFocus(mBtnClearInput);
        TvFocusHelper.setupButtonFocus(mBtnSearch);

        // 初始化二级源分类
        mRvSourceTabs.setLayoutManager(new LinearLayoutManager(this));
        mTabAdapter = new SourceTabAdapter(this);
        mRvSourceTabs.setAdapter(mTabAdapter);

        // 初始化常规搜索结果列表 (4列)
        mResultsLayoutManager = new GridLayoutManager(this, 4);
        mRvResults.setLayoutManager(mResultsLayoutManager);
        mResultsAdapter = new VodPosterAdapter(this);
        // The adapter gets the same span count as the grid layout manager, so a change to the
        // column count must be made in both places.
        mResultsAdapter.setSpanCount(4);
        mRvResults.setAdapter(mResultsAdapter);
    }

    private void setupListeners() {
        // 返回键焦点拦截
        mBtnBack.setOnClickListener(v -> finish());
        // Only key-down events are handled. Center and Enter finish like a click. Down goes to the
        // first tab while the sidebar shows tabs, otherwise to the first grid item. With neither,
        // false is returned and default focus search runs.
        mBtnBack.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    finish();
                    return true;
                }
                // 右键回到搜索输入框
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mEtKeyword.requestFocus();
                    return true;
                }
                // 下键锁定跳往左侧 Sidebar (如果有) 或者 Grid 第 1 项，死锁焦点穿透
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (mLlSidebar.getVisibility() == View.VISIBLE && mTabAdapter.getItemCount() > 0) {
                        focusSourceTab(0);
                        return true;
                    } else if (mResultsAdapter.getItemCount() > 0) {
                        focusResultItem(0);
                        return true;
                    }
                }
            }
            return false;
        });

        // 清空输入
        mBtnClearInput.setOnClickListener(v -> {
            mEtKeyword.setText("");
            mEtKeyword.requestFocus();
        });

        // 发起搜索
        mBtnSearch.setOnClickListener(v -> {
            hideIme();
            performMultiSourceSearch();
        });

        mEtKeyword.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() > 0) {
                    mBtnClearInput.setVisibility(View.VISIBLE);
                } else {
                    mBtnClearInput.setVisibility(View.GONE);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        mEtKeyword.setOnEditorActionListener((v, actionId, event) -> {
            // IME actions can arrive with a null event. A hardware Enter arrives with an event
            // whose action id may not be SEARCH, once for key down and once for key up; only
            // key down searches.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
                hideIme();
                performMultiSourceSearch();
                return true;
            }
            return false;
        });

        mEtKeyword.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // 左键盘死锁焦点把持
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left leaves the field only when the cursor is at the start; with "abc" and
                    // the cursor at 2, left still just moves the cursor.
                    if (mEtKeyword.getSelectionStart() <= 0) {
                        mBtnBack.requestFocus();
                        return true;
                    }
                }
                // 右键盘死锁穿透清除按钮或提交按钮
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right leaves the field only when the selection ends at the text end. It goes
                    // to the clear button when that button is visible (the text is non-empty),
                    // otherwise to the search button.
                    if (mEtKeyword.getSelectionEnd() >= mEtKeyword.getText().length()) {
                        if (mBtnClearInput.getVisibility() == View.VISIBLE) {
                            mBtnClearInput.requestFocus();
                        } else {
                            mBtnSearch.requestFocus();
                        }
                        return true;
                    }
                }
                // 下键
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (mLlSidebar.getVisibility() == View.VISIBLE && mTabAdapter.getItemCount() > 0) {
                        focusSourceTab(0);
                        return true;
                    } else if (mResultsAdapter.getItemCount() > 0) {
                        focusResultItem(0);
                        return true;
                    }
                }
            }
            return false;
        });

        // 监听二级源分类点击
        mTabAdapter.setOnTabClickListener((item, pos) -> {
            // The position is stored before filtering, so each later updateTabsAndResults call
            // reapplies this same tab as more groups arrive.
            mSelectedTabPos = pos;
            filterResultsByTab(item);
        });

        // 侧边 Sidebar 向右键：归位焦点进入 Grid 列表第 1 项
        mTabAdapter.setOnKeyRightListener(pos -> {
            if (mResultsAdapter.getItemCount() > 0) {
                focusResultItem(0);
            }
        });

        // 监听 Grid 列表判定左边界回收焦点
        mResultsAdapter.setBoundaryListener(new VodPosterAdapter.OnKeyBoundaryListener() {
            @Override
            public boolean onLeftBoundary(int position) {
                // Left from the grid returns to the tab the user last chose rather than the first
                // one. Both branches return true, so the grid never handles its own left edge.
                if (mLlSidebar.getVisibility() == View.VISIBLE && mTabAdapter.getItemCount() > 0) {
                    focusSourceTab(mSelectedTabPos);
                    return true;
                }
                // 若无侧边栏，焦点回到返回按钮
                mBtnBack.requestFocus();
                return true;
            }

            @Override
            public boolean onTopBoundary(int position) {
                // 焦点向上返回搜索输入框
                mEtKeyword.requestFocus();
                return true;
            }
        });

        // 监听列表项点击跳转播放页
        mResultsAdapter.setOnItemClickListener((item, pos) -> {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("extra_vod_id", item.getId());
            intent.putExtra("extra_vod_name", item.getName());
            intent.putExtra("extra_vod_pic", item.getPic());
            intent.putExtra("extra_source_name", item.getTypeName());
            intent.putExtra("extra_source_api", item.getPlayUrl());
            startActivity(intent);
        });
    }

    private void hideIme() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so the keyboard is hidden only when some
        // view has focus.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * 触发全网覆盖式并发流式聚合搜索
     */
    private void performMultiSourceSearch() {
        // A keyword that is empty or only spaces shows a toast and returns before anything is
        // reset, so the previous results stay on screen.
        String kw = mEtKeyword.getText().toString().trim();
        if (TextUtils.isEmpty(kw)) {
            Toast.makeText(this, "请输入片名进行搜索", Toast.LENGTH_SHORT).show();
            return;
        }

        // Results from the previous keyword are dropped before the new search starts, and its
        // late callbacks are ignored, so groups never mix across keywords.
        final int searchId = ++mSearchId;
        // The old groups and grid are emptied before searchAll starts, so the first new group is
        // never shown next to results from the last keyword.
        mSearchGroups.clear();
        mDisplayedList.clear();
        mResultsAdapter.setData(mDisplayedList);
        
        mLlSidebar.setVisibility(View.GONE);
        mLlEmpty.setVisibility(View.GONE);
        mPbSearch.setVisibility(View.VISIBLE);
        mTvStatus.setVisibility(View.VISIBLE);
        mTvStatus.setText("正在全网聚合并发搜索: \"" + kw + "\" ...");

        // 预载并显示已启用的站点 Tabs
        showSearchingSourceTabs();

        UnifiedSourceService.getInstance().searchAll(kw, new UnifiedSourceService.MultiSearchCallback() {
            @Override
            public void onGroupAdded(UnifiedSourceService.SearchResultGroup group) {
                // searchId was captured when this search began. If the user searched "A" (id 1)
                // and then "B" (id 2), a late group for "A" carries 1, which no longer equals 2,
                // so it is dropped.
                if (searchId != mSearchId) return;
                mSearchGroups.add(group);
                updateTabsAndResults();
            }

            @Override
            public void onSearchComplete(List<UnifiedSourceService.SearchResultGroup> groups) {
                if (searchId != mSearchId) return;
                mPbSearch.setVisibility(View.GONE);
                // Tabs are rebuilt from mSearchGroups; the groups argument is only checked for
                // emptiness. When it is empty, the status and empty texts here replace those set
                // by filterResultsByTab.
                updateTabsAndResults();
                if (groups.isEmpty()) {
                    mTvStatus.setText("未搜索到 \"" + kw + "\" 相关影片");
                    mLlEmpty.setVisibility(View.VISIBLE);
                    mTvEmpty.setText("未找到相关影视内容\n可尝试更换其他片名关键词");
                }
            }
        });
    }

    /**
     * 更新二级分类来源滤镜 Tab 列表
     */
    private void updateTabsAndResults() {
        List<SourceTabAdapter.TabItem> tabItems = new ArrayList<>();
        
        // The all tab's count is the sum over every received group; for example, groups of 3 and 5
        // items give 8.
        int totalCount = 0;
        for (UnifiedSourceService.SearchResultGroup g : mSearchGroups) {
            totalCount += g.items.size();
        }
        tabItems.add(new SourceTabAdapter.TabItem("全部", totalCount, null));

        // 预取所有开启的站点来构建完整 Tab 面板
        List<VodSite> enabledSites = SourceManager.getInstance().getEnabledSites();
        for (VodSite site : enabledSites) {
            int groupCount = 0;
            VodSite matchedSite = null;
            // A site is matched to a group by its full name, and the first match wins. A site with
            // no group gets count 0 and keeps its enabled-site object.
            for (UnifiedSourceService.SearchResultGroup g : mSearchGroups) {
                if (g.site.getName().equals(site.getName())) {
                    groupCount = g.items.size();
                    matchedSite = g.site;
                    break;
                }
            }
            // 取 "|" 之前的部分作为 Tab 名称
            String tabName = site.getName().split("\\|")[0].trim();
            tabItems.add(new SourceTabAdapter.TabItem(tabName, groupCount, matchedSite != null ? matchedSite : site));
        }

        mTabAdapter.setData(tabItems);
        mLlSidebar.setVisibility(View.VISIBLE);

        // tabItems always starts with the all tab, so resetting to 0 always gives a valid index.
        if (mSelectedTabPos >= tabItems.size()) {
            mSelectedTabPos = 0;
        }
        mTabAdapter.setSelectedPosition(mSelectedTabPos);
        // This runs on every group arrival, so with the all tab selected the grid grows as each
        // source answers.
        filterResultsByTab(tabItems.get(mSelectedTabPos));
    }

    /**
     * 仅填充 Tabs 以显示目标源并加载中状态
     */
    private void showSearchingSourceTabs() {
        List<SourceTabAdapter.TabItem> tabItems = new ArrayList<>();
        tabItems.add(new SourceTabAdapter.TabItem("全部", 0, null));
        
        List<VodSite> enabledSites = SourceManager.getInstance().getEnabledSites();
        for (VodSite site : enabledSites) {
            String tabName = site.getName().split("\\|")[0].trim();
            tabItems.add(new SourceTabAdapter.TabItem(tabName, 0, site));
        }
        mTabAdapter.setData(tabItems);
        mLlSidebar.setVisibility(View.VISIBLE);
    }

    /**
     * 根据 Tab 展现搜索结果
     */
    private void filterResultsByTab(SourceTabAdapter.TabItem item) {
        mDisplayedList.clear();
        // A null site marks the all tab, which is the only tab built with a null site.
        if (item.site == null) {
            // "全部" 模式
            for (UnifiedSourceService.SearchResultGroup group : mSearchGroups) {
                mDisplayedList.addAll(group.items);
            }
            mTvStatus.setText("全部来源 · 共 " + mDisplayedList.size() + " 条结果");
        } else {
            // 指定站点过滤
            for (UnifiedSourceService.SearchResultGroup group : mSearchGroups) {
                // Groups are matched by full site name, the same rule that updateTabsAndResults
                // uses for counts, and only the first matching group is shown.
                if (group.site.getName().equals(item.site.getName())) {
                    mDisplayedList.addAll(group.items);
                    break;
                }
            }
            mTvStatus.setText(item.name + " · 共 " + mDisplayedList.size() + " 条结果");
        }

        mResultsAdapter.setData(mDisplayedList);
        // Any empty selection shows the empty panel, including a site tab whose source has not
        // answered yet.
        if (mDisplayedList.isEmpty()) {
            mLlEmpty.setVisibility(View.VISIBLE);
            mTvEmpty.setText("该源下无匹配影片");
        } else {
            mLlEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * 聚焦 Sidebar 指定 Tab
     */
    private void focusSourceTab(final int position) {
        // The request is posted so it runs after pending layout. If the tab's view holder is not
        // bound, for example because it is off-screen, focus does not move.
        mRvSourceTabs.post(() -> {
            RecyclerView.ViewHolder viewHolder = mRvSourceTabs.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                viewHolder.itemView.requestFocus();
            }
        });
    }

    /**
     * 聚焦 Grid 指定项
     */
    private void focusResultItem(final int position) {
        mRvResults.post(() -> {
            // The grid is scrolled to the item before its view holder is looked up, and focus
            // moves only if a holder exists for that position.
            mResultsLayoutManager.scrollToPosition(position);
            RecyclerView.ViewHolder viewHolder = mRvResults.findViewHolderForAdapterPosition(position);
            if (viewHolder != null) {
                viewHolder.itemView.requestFocus();
            }
        });
    }
}
