/*
 * Runs the main TV screen: a left navigation column with three tabs (favorites, WebDAV network
 * drives, settings), each backed by its own content pane. onCreate binds the views, wires the
 * listeners, then opens tab 0. Focus or a click on a nav item goes through switchTab, which
 * restyles the nav, shows one pane and reloads its data from DbHelper, WebDavStorage, PrefHelper
 * and SourceManager. D-pad key listeners and the adapters' boundary callbacks move focus between
 * nav, toolbar, grid and list. The shared state is mCurrentTab, which onResume uses to refresh the
 * visible pane, and mLastOpenedFavPos, which restores focus in the grid.
 */
package com.cybetix.immovie.legacy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import com.bumptech.glide.Glide;
import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.db.DbHelper;
import com.cybetix.immovie.legacy.model.FavoriteItem;
import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.model.WebDavConfig;
import com.cybetix.immovie.legacy.net.ApiClient;
import com.cybetix.immovie.legacy.net.UpgradeManager;
import com.cybetix.immovie.legacy.source.SourceManager;
import com.cybetix.immovie.legacy.ui.adapter.VodPosterAdapter;
import com.cybetix.immovie.legacy.ui.adapter.WebDavAdapter;
import com.cybetix.immovie.legacy.util.PrefHelper;
import com.cybetix.immovie.legacy.util.TvFocusHelper;
import com.cybetix.immovie.legacy.util.WebDavStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // 导航
    private LinearLayout mNavFavorite, mNavWebDav, mNavSettings;
    /**
     * Each nav item has an icon text view and a label text view; switchTab recolors both for the
     * active tab, but only the label gets fake bold text.
     */
    private TextView mTvNavFavoriteIcon, mTvNavFavorite;
    private TextView mTvNavWebDavIcon, mTvNavWebDav;
    private TextView mTvNavSettingsIcon, mTvNavSettings;

    // 内容区
    private LinearLayout mLlTabFavorites, mLlTabWebDav, mLlTabSettings;

    // 收藏
    private LinearLayout mBtnSearch, mBtnHistory, mBtnCacheMgr;
    /**
     * Five-column poster grid of favorites. It is shown only when the list is non-empty; otherwise
     * mLlEmptyFavorites takes its place.
     */
    private RecyclerView mRvFavorites;
    private LinearLayout mLlEmptyFavorites;
    private Button mBtnEmptySearch;
    private ProgressBar mPbLoading;

    // WebDAV
    private Button mBtnAddWebDav;
    /**
     * Vertical list of saved WebDAV configs, driven by mWebDavAdapter and refilled by loadWebDav.
     */
    private RecyclerView mRvWebDav;

    // 设置
    private LinearLayout mCardSettingSource, mCardSettingDecode, mCardSettingRatio;
    private LinearLayout mCardSettingClearCache, mCardSettingCheckUpdate;
    /**
     * These labels show the current source, decode mode and aspect ratio; updateSettingsUI
     * rewrites them after every dialog choice and on resume.
     */
    private TextView mTvCurrentSource, mTvCurrentDecode, mTvCurrentRatio;
    private TextView mTvVersionBadge, mTvDeviceInfo;

    // Adapters
    private VodPosterAdapter mFavoritesAdapter;
    private WebDavAdapter mWebDavAdapter;
    /**
     * Kept as a field so that focusFavItem can scroll the grid to a position before looking up its
     * holder.
     */
    private GridLayoutManager mFavLayoutManager;

    /**
     * Created in onCreate and used by the check-update settings card.
     */
    private UpgradeManager mUpgradeManager;

    /**
     * Set only by switchTab. The nav focus listeners read it to skip reloading the tab that is
     * already shown, and onResume reads it to choose which pane to refresh.
     */
    private int mCurrentTab = 0; // 0: favorites, 1: webdav, 2: settings
    /**
     * -1 means no poster has been opened yet. Because the list can shrink after a removal, every
     * use checks it against the current item count and falls back to 0.
     */
    private int mLastOpenedFavPos = -1;

    /**
     * Keys for the extras put on the player intent. EXTRA_SOURCE_NAME and EXTRA_SOURCE_API carry
     * the item's typeName and playUrl, which loadFavorites filled from the favorite's source name
     * and source API.
     */
    public static final String EXTRA_VOD_ID = "extra_vod_id";
    public static final String EXTRA_VOD_NAME = "extra_vod_name";
    public static final String EXTRA_VOD_PIC = "extra_vod_pic";
    public static final String EXTRA_SOURCE_NAME = "extra_source_name";
    public static final String EXTRA_SOURCE_API = "extra_source_api";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUpgradeManager = new UpgradeManager(this);

        // initViews must run before setupListeners because the listeners dereference the view and
        // adapter fields it assigns. switchTab(0, false) then loads favorites without pulling
        // focus away from the nav column.
        initViews();
        setupListeners();
        // When the nav favorite item then gains focus, its focus listener sees mCurrentTab already
        // at 0 and does not reload.
        switchTab(0, false);
        
        // initial focus
        TvFocusHelper.requestInitialFocus(mNavFavorite);
    }

    /**
     * Binds every view and creates both adapters. setupListeners relies on these fields being
     * non-null, so this method must run first.
     */
    private void initViews() {
        // 导航
        mNavFavorite = findViewById(R.id.nav_favorite);
        mNavWebDav = findViewById(R.id.nav_webdav);
        mNavSettings = findViewById(R.id.nav_settings);
        mTvNavFavoriteIcon = findViewById(R.id.tv_nav_favorite_icon);
        mTvNavFavorite = findViewById(R.id.tv_nav_favorite);
        mTvNavWebDavIcon = findViewById(R.id.tv_nav_webdav_icon);
        mTvNavWebDav = findViewById(R.id.tv_nav_webdav);
        mTvNavSettingsIcon = findViewById(R.id.tv_nav_settings_icon);
        mTvNavSettings = findViewById(R.id.tv_nav_settings);

        TvFocusHelper.setupButtonFocus(mNavFavorite);
        TvFocusHelper.setupButtonFocus(mNavWebDav);
        TvFocusHelper.setupButtonFocus(mNavSettings);

        // 内容区
        mLlTabFavorites = findViewById(R.id.ll_tab_favorites);
        mLlTabWebDav = findViewById(R.id.ll_tab_webdav);
        mLlTabSettings = findViewById(R.id.ll_tab_settings);

        // 收藏区
        mBtnSearch = findViewById(R.id.btn_search);
        mBtnHistory = findViewById(R.id.btn_history);
        mBtnCacheMgr = findViewById(R.id.btn_cache_mgr);
        mRvFavorites = findViewById(R.id.rv_favorites);
        mLlEmptyFavorites = findViewById(R.id.ll_empty_favorites);
        mBtnEmptySearch = findViewById(R.id.btn_empty_search);
        mPbLoading = findViewById(R.id.pb_loading);

        TvFocusHelper.setupButtonFocus(mBtnSearch);
        TvFocusHelper.setupButtonFocus(mBtnHistory);
        TvFocusHelper.setupButtonFocus(mBtnCacheMgr);
        TvFocusHelper.setupButtonFocus(mBtnEmptySearch);

        // The adapter gets the same span count of 5. The toolbar's down-key targets (positions 0,
        // 1 and 2) and onTopBoundary's position mapping both assume these positions sit in the
        // grid's first row, under the three toolbar buttons.
        mFavLayoutManager = new GridLayoutManager(this, 5);
        mRvFavorites.setLayoutManager(mFavLayoutManager);
        mFavoritesAdapter = new VodPosterAdapter(this);
        mFavoritesAdapter.setSpanCount(5);
        mRvFavorites.setAdapter(mFavoritesAdapter);

        // WebDAV 区
        mBtnAddWebDav = findViewById(R.id.btn_add_webdav);
        mRvWebDav = findViewById(R.id.rv_webdav);
        TvFocusHelper.setupButtonFocus(mBtnAddWebDav);

        // A one-column vertical list. The add button's down key only reaches adapter position 0.
        mRvWebDav.setLayoutManager(new LinearLayoutManager(this));
        mWebDavAdapter = new WebDavAdapter(this);
        mRvWebDav.setAdapter(mWebDavAdapter);

        // 设置区
        mCardSettingSource = findViewById(R.id.card_setting_source);
        mTvCurrentSource = findViewById(R.id.tv_current_source);
        mCardSettingDecode = findViewById(R.id.card_setting_decode);
        mTvCurrentDecode = findViewById(R.id.tv_current_decode);
        mCardSettingRatio = findViewById(R.id.card_setting_ratio);
        mTvCurrentRatio = findViewById(R.id.tv_current_ratio);
        mCardSettingClearCache = findViewById(R.id.card_setting_clear_cache);
        mCardSettingCheckUpdate = findViewById(R.id.card_setting_check_update);
        mTvVersionBadge = findViewById(R.id.tv_version_badge);
        mTvDeviceInfo = findViewById(R.id.tv_device_info);

        TvFocusHelper.setupButtonFocus(mCardSettingSource);
        TvFocusHelper.setupButtonFocus(mCardSettingDecode);
        TvFocusHelper.setupButtonFocus(mCardSettingRatio);
        TvFocusHelper.setupButtonFocus(mCardSettingClearCache);
        TvFocusHelper.setupButtonFocus(mCardSettingCheckUpdate);
    }

    /**
     * Wires focus, click and key handling for the whole screen. D-pad moves are mostly routed by
     * hand here, instead of relying on Android's default focus search, so each key has a fixed
     * destination.
     */
    private void setupListeners() {
        // 左侧 Tab 切换
        mNavFavorite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus alone switches the pane without moving focus into it, so stepping up and
                // down the nav column previews each tab. The mCurrentTab check avoids reloading a
                // tab that is already current.
                if (hasFocus && mCurrentTab != 0) {
                    switchTab(0, false);
                }
            }
        });
        mNavWebDav.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mCurrentTab != 1) {
                    switchTab(1, false);
                }
            }
        });
        mNavSettings.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && mCurrentTab != 2) {
                    switchTab(2, false);
                }
            }
        });

        // A click switches the tab and passes true, so the load method moves focus into the pane's
        // content.
        mNavFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(0, true); }
        });
        mNavWebDav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(1, true); }
        });
        mNavSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { switchTab(2, true); }
        });

        // Center and enter are handled here and return true, calling switchTab directly instead of
        // going through the click listener. Right moves into the pane through focusContentTab
        // without reloading it. Key-up events and other keys return false and fall through to
        // default handling.
        mNavFavorite.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        switchTab(0, true);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusContentTab(0);
                        return true;
                    }
                }
                return false;
            }
        });
        mNavWebDav.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        switchTab(1, true);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusContentTab(1);
                        return true;
                    }
                }
                return false;
            }
        });
        mNavSettings.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        switchTab(2, true);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusContentTab(2);
                        return true;
                    }
                }
                return false;
            }
        });

        // 收藏工具栏
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });
        mBtnEmptySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });
        mBtnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
            }
        });
        // Opens an informational dialog only; nothing is cleared from here.
        mBtnCacheMgr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCacheManagerDialog();
            }
        });

        // 搜索按钮按键顺滑移动
        mBtnSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mNavFavorite.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        mBtnHistory.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (mFavoritesAdapter.getItemCount() > 0) {
                            focusFavItem(0);
                        } else {
                            mBtnEmptySearch.requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        mBtnHistory.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mBtnSearch.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        mBtnCacheMgr.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (mFavoritesAdapter.getItemCount() > 0) {
                            // Moves down to the poster under the history button, clamped to the
                            // last item. With one favorite, min(1, 0) gives item 0; with three or
                            // more it gives item 1.
                            focusFavItem(Math.min(1, mFavoritesAdapter.getItemCount() - 1));
                        } else {
                            mBtnEmptySearch.requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        mBtnCacheMgr.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mBtnHistory.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (mFavoritesAdapter.getItemCount() > 0) {
                            // Same clamping as the history button. With two favorites, min(2, 1)
                            // gives item 1, the last poster.
                            focusFavItem(Math.min(2, mFavoritesAdapter.getItemCount() - 1));
                        } else {
                            mBtnEmptySearch.requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // The empty-state button handles only center/enter, left and up. Other keys return false
        // and use default focus search.
        mBtnEmptySearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mNavFavorite.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        mBtnSearch.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        // Called by the poster adapter when focus leaves the grid to the left or top. Both
        // handlers move focus explicitly and return true.
        mFavoritesAdapter.setBoundaryListener(new VodPosterAdapter.OnKeyBoundaryListener() {
            @Override
            public boolean onLeftBoundary(int position) {
                mNavFavorite.requestFocus();
                return true;
            }
            @Override
            public boolean onTopBoundary(int position) {
                // Maps the poster column to the toolbar button above it. Position 0 goes to search
                // and 1 to history; any other value, for example 4, goes to the cache manager
                // button.
                if (position == 0) {
                    mBtnSearch.requestFocus();
                } else if (position == 1) {
                    mBtnHistory.requestFocus();
                } else {
                    mBtnCacheMgr.requestFocus();
                }
                return true;
            }
        });

        mFavoritesAdapter.setOnItemClickListener(new VodPosterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(VodItem item, int position) {
                // Remembered so that later entry into the grid, whether through nav right or a tab
                // click, focuses this poster again. onResume reloads the grid with focusFirst
                // false, so it does not apply the position by itself.
                mLastOpenedFavPos = position;
                Intent intent = new Intent(MainActivity.this, VideoPlayerActivity.class);
                intent.putExtra(EXTRA_VOD_ID, item.getId());
                intent.putExtra(EXTRA_VOD_NAME, item.getName());
                intent.putExtra(EXTRA_VOD_PIC, item.getPic());
                // typeName and playUrl hold the favorite's source name and source API here, as
                // packed by loadFavorites.
                intent.putExtra(EXTRA_SOURCE_NAME, item.getTypeName());
                intent.putExtra(EXTRA_SOURCE_API, item.getPlayUrl());
                startActivity(intent);
            }
        });

        mFavoritesAdapter.setOnItemLongClickListener(new VodPosterAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final VodItem item, int position) {
                // Asks for confirmation, then removes the favorite by id and reloads the grid
                // without moving focus. Cancel changes nothing. A smaller list may leave
                // mLastOpenedFavPos out of range, which later uses handle by falling back to 0.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("取消收藏")
                        .setMessage("确定从我的收藏中移除《" + item.getName() + "》吗？")
                        .setPositiveButton("移除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DbHelper.getInstance().removeFavorite(item.getId());
                                loadFavorites(false);
                                Toast.makeText(MainActivity.this, "已移除收藏", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            }
        });

        // WebDAV
        mBtnAddWebDav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null opens the form empty, in add mode.
                showAddWebDavDialog(null);
            }
        });
        // Fixed neighbours for the add button. Down focuses the first config only if its holder is
        // already laid out, and does not scroll first. It returns true even when the list is empty
        // or the holder is null, so focus then stays on the button.
        mBtnAddWebDav.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mNavWebDav.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (mWebDavAdapter.getItemCount() > 0) {
                            RecyclerView.ViewHolder holder = mRvWebDav.findViewHolderForAdapterPosition(0);
                            if (holder != null) {
                                holder.itemView.requestFocus();
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // For any position, left leaves the list to the WebDAV nav item and up returns to the add
        // button.
        mWebDavAdapter.setBoundaryListener(new WebDavAdapter.OnKeyBoundaryListener() {
            @Override
            public boolean onLeftBoundary(int position) {
                mNavWebDav.requestFocus();
                return true;
            }
            @Override
            public boolean onTopBoundary(int position) {
                mBtnAddWebDav.requestFocus();
                return true;
            }
        });

        mWebDavAdapter.setOnConfigClickListener(new WebDavAdapter.OnConfigClickListener() {
            @Override
            public void onConfigClick(WebDavConfig config, int position) {
                // The whole config object travels as the "config" extra to the browser activity.
                Intent intent = new Intent(MainActivity.this, WebDavBrowserActivity.class);
                intent.putExtra("config", config);
                startActivity(intent);
            }
        });

        mWebDavAdapter.setOnConfigLongClickListener(new WebDavAdapter.OnConfigLongClickListener() {
            @Override
            public boolean onConfigLongClick(WebDavConfig config, int position) {
                // A long press edits a saved config; the local entry is not stored.
                if (config.isLocal()) return false;
                showAddWebDavDialog(config);
                return true;
            }
        });

        mWebDavAdapter.setOnDeleteClickListener(new WebDavAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(final WebDavConfig config, int position) {
                // After confirmation, the config is deleted by id from WebDavStorage and the list
                // is reloaded without moving focus.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("删除网络盘配置")
                        .setMessage("确定要删除“" + config.getName() + "”吗？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebDavStorage.deleteConfig(MainActivity.this, config.getId());
                                loadWebDav(false);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        // 设置项
        mCardSettingSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceDialog();
            }
        });
        mCardSettingDecode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDecodeDialog();
            }
        });
        mCardSettingRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatioDialog();
            }
        });
        mCardSettingClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearCacheDialog();
            }
        });
        mCardSettingCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpgradeManager.check(true);
            }
        });

        // Shared by all five settings cards. Center and enter trigger the card's click, and left
        // returns to the settings nav item. Up and down are not handled, so default focus search
        // moves between cards.
        View.OnKeyListener cardKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mNavSettings.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        };
        mCardSettingSource.setOnKeyListener(cardKeyListener);
        mCardSettingDecode.setOnKeyListener(cardKeyListener);
        mCardSettingRatio.setOnKeyListener(cardKeyListener);
        mCardSettingClearCache.setOnKeyListener(cardKeyListener);
        mCardSettingCheckUpdate.setOnKeyListener(cardKeyListener);
    }

    /**
     * Records the tab, restyles all three nav items, shows only the chosen pane and loads its
     * data. focusContent is passed through to the load method, which decides where focus lands.
     * The null checks let it run even if a view is missing from the layout.
     */
    private void switchTab(int tabIndex, boolean focusContent) {
        mCurrentTab = tabIndex;

        // 导航样式切换
        if (mNavFavorite != null) mNavFavorite.setSelected(tabIndex == 0);
        if (mTvNavFavorite != null) {
            // The first color marks the active tab and the second marks the inactive ones. The
            // same pair is applied to every nav label and icon.
            mTvNavFavorite.setTextColor(tabIndex == 0 ? 0xFF34D399 : 0xA6FFFFFF);
            mTvNavFavorite.getPaint().setFakeBoldText(tabIndex == 0);
        }
        if (mTvNavFavoriteIcon != null) {
            mTvNavFavoriteIcon.setTextColor(tabIndex == 0 ? 0xFF34D399 : 0xA6FFFFFF);
        }

        if (mNavWebDav != null) mNavWebDav.setSelected(tabIndex == 1);
        if (mTvNavWebDav != null) {
            mTvNavWebDav.setTextColor(tabIndex == 1 ? 0xFF34D399 : 0xA6FFFFFF);
            mTvNavWebDav.getPaint().setFakeBoldText(tabIndex == 1);
        }
        if (mTvNavWebDavIcon != null) {
            mTvNavWebDavIcon.setTextColor(tabIndex == 1 ? 0xFF34D399 : 0xA6FFFFFF);
        }

        if (mNavSettings != null) mNavSettings.setSelected(tabIndex == 2);
        if (mTvNavSettings != null) {
            mTvNavSettings.setTextColor(tabIndex == 2 ? 0xFF34D399 : 0xA6FFFFFF);
            mTvNavSettings.getPaint().setFakeBoldText(tabIndex == 2);
        }
        if (mTvNavSettingsIcon != null) {
            mTvNavSettingsIcon.setTextColor(tabIndex == 2 ? 0xFF34D399 : 0xA6FFFFFF);
        }

        // 内容切换
        if (mLlTabFavorites != null) mLlTabFavorites.setVisibility(tabIndex == 0 ? View.VISIBLE : View.GONE);
        if (mLlTabWebDav != null) mLlTabWebDav.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);
        if (mLlTabSettings != null) mLlTabSettings.setVisibility(tabIndex == 2 ? View.VISIBLE : View.GONE);

        // Only the chosen tab's data is refreshed; the hidden panes keep whatever they last
        // loaded.
        if (tabIndex == 0) {
            loadFavorites(focusContent);
        } else if (tabIndex == 1) {
            loadWebDav(focusContent);
        } else if (tabIndex == 2) {
            updateSettingsUI(focusContent);
        }
    }

    /**
     * Moves focus into a pane without reloading it. Favorites restores the last opened poster if
     * it is still in range, otherwise item 0, and falls back to the search button when the grid is
     * empty. WebDAV and settings focus their first control.
     */
    private void focusContentTab(int tabIndex) {
        if (tabIndex == 0) {
            if (mFavoritesAdapter.getItemCount() > 0) {
                // For example, if poster 7 was opened but only 5 favorites remain, focus goes to
                // item 0.
                focusFavItem(mLastOpenedFavPos >= 0 && mLastOpenedFavPos < mFavoritesAdapter.getItemCount() ? mLastOpenedFavPos : 0);
            } else {
                mBtnSearch.requestFocus();
            }
        } else if (tabIndex == 1) {
            mBtnAddWebDav.requestFocus();
        } else if (tabIndex == 2) {
            mCardSettingSource.requestFocus();
        }
    }

    private void focusFavItem(final int position) {
        // The scroll asks for a layout first, and the lookup posted to the RecyclerView's queue
        // runs after it, which also lays out data just set by setData. If the position still has
        // no laid-out holder, the holder is null and focus stays where it was.
        mFavLayoutManager.scrollToPosition(position);
        mRvFavorites.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.ViewHolder holder = mRvFavorites.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
            }
        });
    }

    /**
     * Rebuilds the favorites grid from the database on the calling thread. Every caller here is a
     * UI callback, so this runs on the main thread. focusFirst decides whether focus is moved into
     * the grid or onto the empty-state button.
     */
    private void loadFavorites(boolean focusFirst) {
        List<FavoriteItem> rawFavList = DbHelper.getInstance().getFavoriteList(100);
        List<VodItem> vodList = new ArrayList<>();
        for (FavoriteItem fi : rawFavList) {
            VodItem vod = new VodItem();
            vod.setId(fi.getVodId());
            vod.setName(fi.getVodName());
            vod.setPic(fi.getVodPic());
            vod.setRemarks(fi.getRemarks());
            // The favorite's source name and source API are stored in typeName and playUrl, which
            // the item click listener reads back into the player extras.
            vod.setTypeName(fi.getSourceName());
            vod.setPlayUrl(fi.getSourceApi());
            vodList.add(vod);
        }
        // Data is set before focusing, so the lookup that focusFavItem posts sees the new items.
        mFavoritesAdapter.setData(vodList);

        // An empty list swaps the grid for the empty-state panel. Focus is moved only when asked,
        // for example after a tab click but not after a removal.
        if (vodList.isEmpty()) {
            mLlEmptyFavorites.setVisibility(View.VISIBLE);
            mRvFavorites.setVisibility(View.GONE);
            if (focusFirst) {
                mBtnEmptySearch.requestFocus();
            }
        } else {
            mLlEmptyFavorites.setVisibility(View.GONE);
            mRvFavorites.setVisibility(View.VISIBLE);
            if (focusFirst) {
                focusFavItem(mLastOpenedFavPos >= 0 && mLastOpenedFavPos < vodList.size() ? mLastOpenedFavPos : 0);
            }
        }
    }

    /**
     * Reloads every stored config on each call. Even when the list has entries, focusFirst lands
     * on the add button rather than on the first item.
     */
    private void loadWebDav(boolean focusFirst) {
        List<WebDavConfig> list = WebDavStorage.loadConfigs(this);
        mWebDavAdapter.setData(list);
        if (focusFirst) {
            mBtnAddWebDav.requestFocus();
        }
    }

    /**
     * Rewrites all settings labels from current preferences and the source manager. It is called
     * after each settings dialog and on resume, and can move focus to the first card.
     */
    private void updateSettingsUI(boolean focusFirst) {
        // 1. 当前解码
        boolean isHw = PrefHelper.isHardwareDecode(this);
        mTvCurrentDecode.setText(isHw ? "MediaCodec 硬件加速" : "FFmpeg 软解 (默认兜底)");

        // 2. 当前画面比例
        int ratio = PrefHelper.getAspectRatio(this);
        // This is the label used when the stored value matches none of the three named ratio
        // constants.
        String ratioStr = "原始比例";
        if (ratio == PrefHelper.RATIO_16_9) ratioStr = "16:9 标准宽屏 (推荐)";
        else if (ratio == PrefHelper.RATIO_MATCH_PARENT) ratioStr = "铺满全屏 (拉伸)";
        else if (ratio == PrefHelper.RATIO_4_3) ratioStr = "4:3 怀旧画幅";
        mTvCurrentRatio.setText(ratioStr);

        // 3. 当前源
        VodSite activeSite = SourceManager.getInstance().getActiveSite();
        // Shows the active site's name, or a not-configured label when SourceManager has no active
        // site.
        mTvCurrentSource.setText(activeSite != null ? activeSite.getName() : "未配置");

        // 4. 版本信息
        mTvVersionBadge.setText("v1.0.2 (Build 102)");

        // 5. 设备信息
        String cpuAbi = Build.CPU_ABI;
        // Device details are read from android.os.Build on every refresh and joined into one
        // multi-line text.
        String androidVer = Build.VERSION.RELEASE;
        int apiLevel = Build.VERSION.SDK_INT;
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        mTvDeviceInfo.setText("应用版本: 314MT 老机版 v1.0.2 (API 14-28 原生极速版)\n硬件芯片架构: " + cpuAbi + "\n系统版本: Android " + androidVer + " (API " + apiLevel + ")\n设备型号: " + deviceModel);

        if (focusFirst) {
            mCardSettingSource.requestFocus();
        }
    }

    /**
     * Lists the sites from SourceManager as single-choice items with the active one preselected.
     * Picking an item saves it, refreshes the settings labels and closes the dialog. With no
     * sites, only a toast is shown.
     */
    private void showSourceDialog() {
        final List<VodSite> sites = SourceManager.getInstance().getSites();
        if (sites.isEmpty()) {
            Toast.makeText(this, "暂无可用影视源", Toast.LENGTH_SHORT).show();
            return;
        }

        String[] siteNames = new String[sites.size()];
        // The preselected item is matched by name, not by object. If no site matches, or there is
        // no active site, item 0 is preselected. If two sites share the active name, the later
        // index wins because the loop keeps overwriting.
        int checkedItem = 0;
        VodSite currentSite = SourceManager.getInstance().getActiveSite();
        for (int i = 0; i < sites.size(); i++) {
            siteNames[i] = sites.get(i).getName();
            if (currentSite != null && sites.get(i).getName().equals(currentSite.getName())) {
                checkedItem = i;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("设置默认采集源")
                .setSingleChoiceItems(siteNames, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A single-choice list does not close on its own, so the dialog is
                        // dismissed explicitly after the choice is saved.
                        SourceManager.getInstance().setActiveSite(MainActivity.this, sites.get(which));
                        updateSettingsUI(false);
                        dialog.dismiss();
                        Toast.makeText(MainActivity.this, "已设置默认源: " + sites.get(which).getName(), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private void showDecodeDialog() {
        // The option index encodes the mode: 0 is software and 1 is hardware, matching the isHw ?
        // 1 : 0 preselection and the which == 1 test below.
        final String[] decodeOptions = {"FFmpeg 软解 (默认兜底，老机最稳)", "MediaCodec 硬件加速 (部分盒子支持)"};
        boolean isHw = PrefHelper.isHardwareDecode(this);

        new AlertDialog.Builder(this)
                .setTitle("选择视频解码内核模式")
                .setSingleChoiceItems(decodeOptions, isHw ? 1 : 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefHelper.setHardwareDecode(MainActivity.this, which == 1);
                        updateSettingsUI(false);
                        dialog.dismiss();
                        Toast.makeText(MainActivity.this, "已切换为: " + decodeOptions[which], Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * The stored ratio is used directly as the preselected index, and the picked index is saved as
     * the new ratio. Reordering this list therefore changes what each saved value means to
     * updateSettingsUI's constant comparisons.
     */
    private void showRatioDialog() {
        final String[] ratioOptions = {"16:9 标准宽屏 (推荐)", "铺满全屏 (拉伸)", "4:3 怀旧画幅", "原始比例"};
        int checkedRatio = PrefHelper.getAspectRatio(this);

        new AlertDialog.Builder(this)
                .setTitle("设置默认画面比例")
                .setSingleChoiceItems(ratioOptions, checkedRatio, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the other dialogs, no toast is shown here; the refreshed ratio
                        // label is the only feedback.
                        PrefHelper.setAspectRatio(MainActivity.this, which);
                        updateSettingsUI(false);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * After confirmation, clears play history in the database and then Glide's memory and disk
     * image caches.
     */
    private void showClearCacheDialog() {
        new AlertDialog.Builder(this)
                .setTitle("清除缓存与记录")
                .setMessage("确定清除本地所有播放历史记录与海报图片缓存吗？")
                .setPositiveButton("立即清除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DbHelper.getInstance().clearAllHistory();
                        // Glide 清理缓存
                        try {
                            // Glide's clearMemory must run on the main thread and clearDiskCache
                            // off it, which is why the disk clear gets its own thread. Any
                            // exception from either call is swallowed so that the toast still
                            // appears.
                            Glide.get(getApplicationContext()).clearMemory();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.get(getApplicationContext()).clearDiskCache();
                                }
                            }).start();
                        } catch (Exception ignored) {}
                        // The toast appears right away, possibly before the background disk clear
                        // has finished.
                        Toast.makeText(MainActivity.this, "历史记录与图片缓存已清除", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Shows a fixed message; the only button just closes the dialog.
     */
    private void showCacheManagerDialog() {
        new AlertDialog.Builder(this)
                .setTitle("离线缓存与存储")
                .setMessage("已使用存储空间: 良好\n缓存目录: /sdcard/314M/\n当前模式: TV大屏原生轻量模式")
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Shared add and edit form. With a non-null editConfig, the fields are prefilled and that same
     * object is updated and saved; with null, a new config is created. After saving, the list is
     * reloaded without moving focus.
     */
    private void showAddWebDavDialog(final WebDavConfig editConfig) {
        // The view is inflated with a null parent because the dialog attaches it through setView.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_webdav_form, null);
        final EditText etName = dialogView.findViewById(R.id.et_webdav_name);
        final EditText etUrl = dialogView.findViewById(R.id.et_webdav_url);
        final EditText etUser = dialogView.findViewById(R.id.et_webdav_user);
        final EditText etPass = dialogView.findViewById(R.id.et_webdav_pass);

        if (editConfig != null) {
            etName.setText(editConfig.getName());
            etUrl.setText(editConfig.getUrl());
            etUser.setText(editConfig.getUsername());
            etPass.setText(editConfig.getPassword());
        }

        new AlertDialog.Builder(this)
                .setTitle(editConfig == null ? "添加 WebDAV 配置" : "编辑 WebDAV 配置")
                .setView(dialogView)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All four fields are trimmed, the password included, so leading and
                        // trailing spaces are never saved.
                        String name = etName.getText().toString().trim();
                        String url = etUrl.getText().toString().trim();
                        String user = etUser.getText().toString().trim();
                        String pass = etPass.getText().toString().trim();

                        // An empty URL only shows a toast. AlertDialog still closes after the
                        // positive button, so the form must be reopened and filled in again.
                        if (url.isEmpty()) {
                            Toast.makeText(MainActivity.this, "服务器地址不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A blank name falls back to a default label instead of being rejected.
                        if (name.isEmpty()) name = "我的WebDAV";

                        // In edit mode, the object from the adapter is changed in place before
                        // being saved.
                        WebDavConfig config = editConfig != null ? editConfig : new WebDavConfig();
                        config.setName(name);
                        config.setUrl(url);
                        config.setUsername(user);
                        config.setPassword(pass);
                        // Every config saved from this form is marked non-local, which keeps it
                        // editable through a long press.
                        config.setLocal(false);

                        WebDavStorage.saveConfig(MainActivity.this, config);
                        loadWebDav(false);
                        Toast.makeText(MainActivity.this, "WebDAV 配置已保存", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void checkUpdate() {
        Toast.makeText(this, "正在检查新版本...", Toast.LENGTH_SHORT).show();
        String url = "http://203.0.113.4:38080/api/app_update.json";
        ApiClient.getAsync(url, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String jsonStr) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    int vCode = json.optInt("versionCode", 102);
                    String version = json.optString("version", "1.0.2");
                    
                    if (vCode > 102) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("发现新版本 v" + version)
                                .setMessage(json.optString("changelog", "有新版本可用，请升级体验！"))
                                .setPositiveButton("前往更新", null)
                                .setNegativeButton("暂不", null)
                                .show();
                    } else {
                        Toast.makeText(MainActivity.this, "当前已是最新版本 (v1.0.2)", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "解析更新失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(MainActivity.this, "检查更新失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes only the visible pane and never moves focus, so data changed while the activity
     * was in the background appears on return. On first start this runs right after onCreate, so
     * favorites load twice. The else branch covers tab 2 and any other value.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCurrentTab == 0) {
            loadFavorites(false);
        } else if (mCurrentTab == 1) {
            loadWebDav(false);
        } else {
            updateSettingsUI(false);
        }
    }
}
