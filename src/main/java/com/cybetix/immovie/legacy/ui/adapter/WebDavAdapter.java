/*
 * Shows network-drive configs in a single-column RecyclerView and passes each row's touch and
 * D-pad input to listeners the host sets. setData copies the given configs into mList and
 * refreshes every row. onBindViewHolder wires each row and its delete button, and hides the button
 * for local configs. Key handling turns centre and Enter into clicks and moves focus between a row
 * and its delete button. Left presses on any row, and up on the first row, go to
 * OnKeyBoundaryListener so the host can take focus out of the list. Each listener is optional; a
 * null one leaves its event unhandled.
 */
package com.cybetix.immovie.legacy.ui.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.model.WebDavConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络盘配置列表适配器
 *
 * 单列列表：每行显示名称与地址，本地存储以外的配置带删除按钮。
 * 任一行按左键、首行按上键时回调 OnKeyBoundaryListener，由宿主把焦点移出列表。
 */
public class WebDavAdapter extends RecyclerView.Adapter<WebDavAdapter.ViewHolder> {

    /**
     * Called with the config bound to the row and the row's adapter position at click time, which
     * is RecyclerView.NO_POSITION if the row has left the adapter.
     */
    public interface OnConfigClickListener {
        void onConfigClick(WebDavConfig config, int position);
    }

    /**
     * The result becomes the long-click result of the row; true marks the long press as consumed.
     */
    public interface OnConfigLongClickListener {
        boolean onConfigLongClick(WebDavConfig config, int position);
    }

    /**
     * Only reached from the delete button, which is shown only for configs whose isLocal() is
     * false.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(WebDavConfig config, int position);
    }

    /**
     * The return value decides whether the key is consumed. Returning false lets the normal focus
     * search run.
     */
    public interface OnKeyBoundaryListener {
        /**
         * Called for DPAD_LEFT on any row, and only when the position is not NO_POSITION.
         */
        boolean onLeftBoundary(int position);
        /**
         * Called only for DPAD_UP on row 0, so the position passed is always 0.
         */
        boolean onTopBoundary(int position);
    }

    private final Context mContext;
    /**
     * The adapter's own list, changed only by setData, so later edits to the caller's list do not
     * reach it.
     */
    private final List<WebDavConfig> mList = new ArrayList<>();
    private OnConfigClickListener mConfigClickListener;
    private OnConfigLongClickListener mConfigLongClickListener;
    private OnDeleteClickListener mDeleteClickListener;
    /**
     * The row handlers read these fields when an event fires, so a listener set or replaced after
     * binding takes effect without a rebind.
     */
    private OnKeyBoundaryListener mBoundaryListener;

    public WebDavAdapter(Context context) {
        mContext = context;
    }

    /**
     * Copies the configs. Null leaves the list empty.
     */
    public void setData(List<WebDavConfig> configs) {
        mList.clear();
        if (configs != null) {
            mList.addAll(configs);
        }
        // Rebinds every row, because the new list can differ from the old one anywhere.
        notifyDataSetChanged();
    }

    public void setOnConfigClickListener(OnConfigClickListener listener) {
        mConfigClickListener = listener;
    }

    public void setOnConfigLongClickListener(OnConfigLongClickListener listener) {
        mConfigLongClickListener = listener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mDeleteClickListener = listener;
    }

    public void setBoundaryListener(OnKeyBoundaryListener listener) {
        mBoundaryListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // and leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_webdav_config, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The config is captured at bind time. Positions passed to listeners are read again when
        // the event fires.
        final WebDavConfig config = mList.get(position);
        holder.tvName.setText(config.getName());
        holder.tvUrl.setText(config.getUrl());

        // 本地存储不可删除
        holder.btnDelete.setVisibility(config.isLocal() ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfigClickListener != null) {
                    mConfigClickListener.onConfigClick(config, holder.getAdapterPosition());
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no long-click listener this returns false, so the press is not consumed.
                return mConfigLongClickListener != null
                        && mConfigLongClickListener.onConfigLongClick(config, holder.getAdapterPosition());
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeleteClickListener != null) {
                    mDeleteClickListener.onDeleteClick(config, holder.getAdapterPosition());
                }
            }
        });

        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so each select press clicks once; the matching
                // ACTION_UP is not consumed.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    // performClick runs the row's OnClickListener, so D-pad centre and both Enter
                    // keys behave like a tap.
                    v.performClick();
                    return true;
                }
                // 删除按钮在行内，默认的焦点查找找不到它，右键直接把焦点交给它
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && holder.btnDelete.getVisibility() == View.VISIBLE) {
                    holder.btnDelete.requestFocus();
                    return true;
                }
                // Reached for any key other than select, and for DPAD_RIGHT when the delete button
                // is GONE; such a right press falls to the final return false.
                int pos = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the adapter is mid-update; the key
                // then goes to the default focus search.
                if (mBoundaryListener == null || pos == RecyclerView.NO_POSITION) return false;
                // 单列列表：任一行左键跳出，首行上键跳出
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    return mBoundaryListener.onLeftBoundary(pos);
                }
                // Up on any row but the first is not consumed, so normal focus search moves to the
                // row above.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos == 0) {
                    return mBoundaryListener.onTopBoundary(pos);
                }
                // DPAD_DOWN and all other keys are left to the default handling.
                return false;
            }
        });

        holder.btnDelete.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    v.performClick();
                    return true;
                }
                // 左键从删除按钮回到本行
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    holder.itemView.requestFocus();
                    return true;
                }
                // Up, down and right on the delete button go to the default focus search.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the row's three views once, when the row is inflated; the delete control is a
     * TextView used as a button.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvName;
        public final TextView tvUrl;
        public final TextView btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_webdav_name);
            tvUrl = itemView.findViewById(R.id.tv_webdav_url);
            btnDelete = itemView.findViewById(R.id.btn_delete_webdav);
        }
    }
}
