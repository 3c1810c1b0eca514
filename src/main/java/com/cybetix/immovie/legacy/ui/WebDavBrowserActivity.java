/*
 * Browses a folder tree from the WebDav config passed in the intent under "config", or from a
 * local config when none is given, and starts the video player for any file that is picked.
 * loadPath is the single way a folder is shown: it records the path, asks WebDavClient.list for
 * the items and fills FileAdapter from the callback. Opening a folder first pushes the current
 * path onto mPathHistory, and handleBack pops it, so the header button and the system back walk
 * the same stack. The screen closes once that stack is empty. Key listeners move D-pad focus
 * between the two header buttons and the first list row.
 */
package com.cybetix.immovie.legacy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.model.WebDavConfig;
import com.cybetix.immovie.legacy.net.WebDavClient;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class WebDavBrowserActivity extends AppCompatActivity {

    private TextView mBtnBack, mTvCurrentPath;
    private Button mBtnRefresh;
    private RecyclerView mRvFiles;
    private ProgressBar mPbLoading;
    private TextView mTvEmpty;

    private WebDavConfig mConfig;
    private FileAdapter mAdapter;

    /**
     * Paths of the folders left by opening a subfolder, with the most recent on top. loadPath
     * itself never pushes, so refreshing and going back do not grow the stack.
     */
    private final Stack<String> mPathHistory = new Stack<>();
    /**
     * loadPath sets this before listing, so refresh reloads the folder requested last, even after
     * that request failed.
     */
    private String mCurrentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webdav_browser);

        mConfig = (WebDavConfig) getIntent().getSerializableExtra("config");
        if (mConfig == null) {
            mConfig = WebDavConfig.createLocal();
        }
        // A local config starts at /sdcard, while a remote one starts at the server root.
        mCurrentPath = mConfig.isLocal() ? "/sdcard" : "/";

        // Views must be bound before setupListeners and loadPath run, since both use the fields
        // set here.
        initViews();
        setupListeners();
        loadPath(mCurrentPath);
    }

    private void initViews() {
        mBtnBack = findViewById(R.id.btn_back_webdav);
        mTvCurrentPath = findViewById(R.id.tv_current_path);
        mBtnRefresh = findViewById(R.id.btn_refresh_webdav);
        mRvFiles = findViewById(R.id.rv_webdav_files);
        mPbLoading = findViewById(R.id.pb_webdav_loading);
        mTvEmpty = findViewById(R.id.tv_webdav_empty);

        TvFocusHelper.setupButtonFocus(mBtnBack);
        TvFocusHelper.setupButtonFocus(mBtnRefresh);

        mRvFiles.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileAdapter(this);
        mRvFiles.setAdapter(mAdapter);
    }

    private void setupListeners() {
        mBtnBack.setOnClickListener(v -> handleBack());
        // Acts on key down only: centre or enter clicks, right moves to refresh, and down moves to
        // the first row when the list has items. Other keys return false so the default focus
        // search still runs.
        mBtnBack.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    v.performClick();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mBtnRefresh.requestFocus();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mAdapter.getItemCount() > 0) {
                    // If the first row is not laid out yet the holder is null, but the key is
                    // still consumed, so focus stays on this button.
                    RecyclerView.ViewHolder holder = mRvFiles.findViewHolderForAdapterPosition(0);
                    if (holder != null) holder.itemView.requestFocus();
                    return true;
                }
            }
            return false;
        });

        mBtnRefresh.setOnClickListener(v -> loadPath(mCurrentPath));
        // Same handling as the back button, with left moving focus to back instead of right to
        // refresh.
        mBtnRefresh.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    v.performClick();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mBtnBack.requestFocus();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mAdapter.getItemCount() > 0) {
                    RecyclerView.ViewHolder holder = mRvFiles.findViewHolderForAdapterPosition(0);
                    if (holder != null) holder.itemView.requestFocus();
                    return true;
                }
            }
            return false;
        });

        mAdapter.setOnItemClickListener(new FileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(WebDavClient.WebDavItem item, int position) {
                if (item.isDirectory()) {
                    // Pushing before loading lets handleBack return to this folder; picking a file
                    // leaves the stack untouched.
                    mPathHistory.push(mCurrentPath);
                    loadPath(item.getPath());
                } else {
                    // 播放视频
                    Intent intent = new Intent(WebDavBrowserActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("extra_vod_name", item.getName());
                    // The full URL serves as both the id and the play URL handed to the player.
                    intent.putExtra("extra_vod_id", item.getFullUrl());
                    intent.putExtra("play_url", item.getFullUrl());
                    intent.putExtra("extra_source_name", mConfig.getName());
                    startActivity(intent);
                }
            }
        });
    }

    private void loadPath(String path) {
        mCurrentPath = path;
        // The label shows the config name and the requested path even before the listing arrives.
        mTvCurrentPath.setText(mConfig.getName() + ": " + path);

        mPbLoading.setVisibility(View.VISIBLE);
        mTvEmpty.setVisibility(View.GONE);

        // The progress bar stays visible and the empty text hidden until one of the two callbacks
        // below runs.
        WebDavClient.list(mConfig, path, new WebDavClient.ListCallback() {
            @Override
            public void onSuccess(List<WebDavClient.WebDavItem> items) {
                mPbLoading.setVisibility(View.GONE);
                // setData copies the items, so an empty result also clears the previous folder's
                // rows.
                mAdapter.setData(items);
                if (items.isEmpty()) {
                    mTvEmpty.setVisibility(View.VISIBLE);
                    mTvEmpty.setText("该目录下无媒体文件");
                    mBtnBack.requestFocus(); // 如果这个文件夹是空的，把导航焦点推回返回按钮
                } else {
                    mTvEmpty.setVisibility(View.GONE);
                    // 加载成功后自动把焦点派发给第一项文件
                    mRvFiles.post(() -> {
                        RecyclerView.ViewHolder holder = mRvFiles.findViewHolderForAdapterPosition(0);
                        if (holder != null) {
                            holder.itemView.requestFocus();
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the adapter keeps the previous rows, and mCurrentPath already holds
                // the failed path, so refresh retries it.
                mPbLoading.setVisibility(View.GONE);
                mTvEmpty.setVisibility(View.VISIBLE);
                mTvEmpty.setText("加载失败: " + e.getMessage());
                Toast.makeText(WebDavBrowserActivity.this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Example: starting at /, opening folder A pushes /, and opening B inside it pushes A's path.
     * Two backs load A and then /, and a third finishes the activity.
     */
    private void handleBack() {
        if (!mPathHistory.isEmpty()) {
            String prevPath = mPathHistory.pop();
            loadPath(prevPath);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back through the same history instead of closing at once.
        handleBack();
    }

    /**
     * 文件列表适配器
     */
    public static class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {
        /**
         * Rows owned by the adapter; setData replaces the contents, and a null list just empties
         * it.
         */
        private final List<WebDavClient.WebDavItem> mList = new ArrayList<>();
        private final Context mContext;
        private OnItemClickListener mListener;

        public FileAdapter(Context context) {
            mContext = context;
        }

        public void setData(List<WebDavClient.WebDavItem> list) {
            mList.clear();
            if (list != null) mList.addAll(list);
            notifyDataSetChanged();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_webdav_file, parent, false);
            // Rows get the shared button focus setup so they can be reached and highlighted with
            // the D-pad.
            TvFocusHelper.setupButtonFocus(view);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            WebDavClient.WebDavItem item = mList.get(position);
            holder.tvName.setText(item.getName());

            if (item.isDirectory()) {
                holder.tvIcon.setText("📁");
                holder.tvDesc.setText("文件夹");
                holder.tvArrow.setVisibility(View.VISIBLE);
            } else {
                holder.tvIcon.setText("🎬");
                // Integer division rounds down, so 1,572,864 bytes shows 1 MB, while 524,288 bytes
                // gives 0 and shows only the label.
                long sizeMb = item.getSize() / (1024 * 1024);
                holder.tvDesc.setText(sizeMb > 0 ? "视频文件 · " + sizeMb + " MB" : "视频文件");
                holder.tvArrow.setVisibility(View.GONE);
            }

            // Listeners are set on every bind because holders are reused for other rows. The
            // lambda captures this row's item, and the position is read at click time.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) mListener.onItemClick(item, holder.getAdapterPosition());
            });
            // Centre and enter keys act as a click; other keys pass through to the default focus
            // handling.
            holder.itemView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                        v.performClick();
                        return true;
                    }
                }
                return false;
            });
        }

        @Override
        public int getItemCount() { return mList.size(); }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView tvIcon, tvName, tvDesc, tvArrow;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvIcon = itemView.findViewById(R.id.tv_file_icon);
                tvName = itemView.findViewById(R.id.tv_file_name);
                tvDesc = itemView.findViewById(R.id.tv_file_desc);
                tvArrow = itemView.findViewById(R.id.tv_file_arrow);
            }
        }

        public interface OnItemClickListener {
            void onItemClick(WebDavClient.WebDavItem item, int position);
        }
    }
}
