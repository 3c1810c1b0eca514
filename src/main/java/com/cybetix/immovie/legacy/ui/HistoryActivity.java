/*
 * Shows up to 100 play-history entries from DbHelper in a five-column grid built for D-pad
 * navigation on a TV. Key listeners link the back and clear buttons to each other and to the grid,
 * while the adapter's boundary listener sends focus from the grid's left or top edge back to the
 * back button. Clicking an entry opens VideoPlayerActivity with its stored details. A long press
 * deletes one entry and the clear button removes all, each behind a confirmation dialog.
 * loadHistory is the one refresh path, rerun after each change and on every resume.
 */
package com.cybetix.immovie.legacy.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.db.DbHelper;
import com.cybetix.immovie.legacy.model.HistoryItem;
import com.cybetix.immovie.legacy.ui.adapter.HistoryAdapter;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.List;

/**
 * 播放历史页面
 */
public class HistoryActivity extends AppCompatActivity {

    private TextView mBtnBack;
    private Button mBtnClear;
    private RecyclerView mRvHistory;
    private TextView mTvEmpty;

    private HistoryAdapter mAdapter;
    private GridLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        initViews();
        setupListeners();
        loadHistory(true);
    }

    private void initViews() {
        mBtnBack = findViewById(R.id.btn_back_history);
        mBtnClear = findViewById(R.id.btn_clear_history);
        mRvHistory = findViewById(R.id.rv_history);
        mTvEmpty = findViewById(R.id.tv_empty_history);

        TvFocusHelper.setupButtonFocus(mBtnBack);
        TvFocusHelper.setupButtonFocus(mBtnClear);

        // The adapter gets the same span count of 5 as the layout manager; change both together,
        // along with the hard-coded 4 used for the clear button's down key.
        mLayoutManager = new GridLayoutManager(this, 5);
        mRvHistory.setLayoutManager(mLayoutManager);
        mAdapter = new HistoryAdapter(this);
        mAdapter.setSpanCount(5);
        mRvHistory.setAdapter(mAdapter);
    }

    private void setupListeners() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnBack.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled: Enter-type keys click, right moves to the
                // clear button, and down goes to the first entry when there is one. Other keys
                // return false, so the default focus search handles them.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        mBtnClear.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mAdapter.getItemCount() > 0) {
                        focusHistoryItem(0);
                        return true;
                    }
                }
                return false;
            }
        });

        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(HistoryActivity.this)
                        .setTitle("清空播放历史")
                        .setMessage("确定清空全部历史记录吗？")
                        .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the table, then reloads with focus requested, which lands
                                // on the back button because the list is now empty.
                                DbHelper.getInstance().clearAllHistory();
                                loadHistory(true);
                                Toast.makeText(HistoryActivity.this, "播放历史已清空", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        mBtnClear.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        mBtnBack.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mAdapter.getItemCount() > 0) {
                        // Drops to the entry under the clear button at the end of the first row,
                        // index 4, or to the last entry when there are fewer; with 3 entries that
                        // is index 2.
                        focusHistoryItem(Math.min(4, mAdapter.getItemCount() - 1));
                        return true;
                    }
                }
                return false;
            }
        });

        mAdapter.setBoundaryListener(new HistoryAdapter.OnKeyBoundaryListener() {
            @Override
            public boolean onLeftBoundary(int position) {
                mBtnBack.requestFocus();
                return true;
            }

            @Override
            public boolean onTopBoundary(int position) {
                mBtnBack.requestFocus();
                return true;
            }
        });

        mAdapter.setOnHistoryClickListener(new HistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onHistoryClick(HistoryItem item, int position) {
                Intent intent = new Intent(HistoryActivity.this, VideoPlayerActivity.class);
                intent.putExtra("extra_vod_id", item.getVodId());
                intent.putExtra("extra_vod_name", item.getVodName());
                intent.putExtra("extra_vod_pic", item.getVodPic());
                intent.putExtra("extra_source_name", item.getSourceName());
                intent.putExtra("extra_source_api", item.getSourceApi());
                // play_url is added only when the stored URL starts with "/" or "http"; otherwise
                // the player receives only the ids and source details.
                if (item.getPlayUrl() != null &&
                    (item.getPlayUrl().startsWith("/") || item.getPlayUrl().startsWith("http"))) {
                    intent.putExtra("play_url", item.getPlayUrl());
                }
                startActivity(intent);
            }
        });

        mAdapter.setOnHistoryLongClickListener(new HistoryAdapter.OnHistoryLongClickListener() {
            @Override
            public boolean onHistoryLongClick(final HistoryItem item, int position) {
                new AlertDialog.Builder(HistoryActivity.this)
                        .setTitle("删除历史记录")
                        .setMessage("确定删除《" + item.getVodName() + "》的播放记录吗？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the entry's vod id and reloads without moving focus.
                                DbHelper.getInstance().deleteHistory(item.getVodId());
                                loadHistory(false);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                // Returns true to report the long press as handled.
                return true;
            }
        });
    }

    private void focusHistoryItem(final int position) {
        // Posted so it runs after the pending layout pass. Scrolling first gives the row a chance
        // to be bound, and if its view holder is still missing, the focus request is skipped.
        mRvHistory.post(new Runnable() {
            @Override
            public void run() {
                mLayoutManager.scrollToPosition(position);
                RecyclerView.ViewHolder vh = mRvHistory.findViewHolderForAdapterPosition(position);
                if (vh != null) {
                    vh.itemView.requestFocus();
                }
            }
        });
    }

    private void loadHistory(boolean focusFirstIfAvailable) {
        // Reads at most 100 entries. The branches below swap the empty message and the grid, and
        // focusFirstIfAvailable chooses between focusing the back button and focusing the first
        // entry.
        List<HistoryItem> items = DbHelper.getInstance().getHistoryList(100);
        mAdapter.setData(items);

        if (items.isEmpty()) {
            mTvEmpty.setVisibility(View.VISIBLE);
            mRvHistory.setVisibility(View.GONE);
            if (focusFirstIfAvailable) {
                mBtnBack.requestFocus();
            }
        } else {
            mTvEmpty.setVisibility(View.GONE);
            mRvHistory.setVisibility(View.VISIBLE);
            if (focusFirstIfAvailable) {
                focusHistoryItem(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns, so changes written elsewhere appear, and leaves
        // focus where it is. On first launch this runs right after the focused load in onCreate.
        loadHistory(false);
    }
}
