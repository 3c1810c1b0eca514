/*
 * Shows search keywords as rows, each with a delete button. Click, long click and delete click are
 * forwarded to separate listeners with the keyword and the current position. A key listener adapts
 * the list to D-pad input: Center and Enter trigger the row's click. Up on positions 0 to 4, or
 * Left on positions divisible by 5, is handed to the boundary listener so focus can leave the
 * list. This key handling treats the items as a grid five columns wide.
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
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史适配器
 *
 * 通过 OnKeyListener 处理方向键(上边界/左边界 focus 移出)
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {

    public interface OnHistoryClickListener {
        void onHistoryClick(String keyword, int position);
    }

    public interface OnHistoryLongClickListener {
        /**
         * The returned value tells the view whether the long click was consumed.
         */
        boolean onHistoryLongClick(String keyword, int position);
    }

    public interface OnHistoryDeleteClickListener {
        void onHistoryDeleteClick(String keyword, int position);
    }

    /**
     * Returning true from either method consumes the key. Returning false lets the default focus
     * search run.
     */
    public interface OnHistoryBoundaryListener {
        boolean onHistoryTopBoundary(int position);
        boolean onHistoryLeftBoundary(int position);
    }

    private final Context mContext;
    private final List<String> mHistory = new ArrayList<>();
    private OnHistoryClickListener mClickListener;
    private OnHistoryDeleteClickListener mDeleteClickListener;
    private OnHistoryLongClickListener mLongClickListener;
    private OnHistoryBoundaryListener mBoundaryListener;

    public SearchHistoryAdapter(Context context) {
        mContext = context;
    }

    /**
     * Copies the keywords into the adapter's own list. A null argument leaves it empty.
     */
    public void setData(List<String> keywords) {
        mHistory.clear();
        if (keywords != null) {
            mHistory.addAll(keywords);
        }
        notifyDataSetChanged();
    }

    public void setOnHistoryClickListener(OnHistoryClickListener l) {
        mClickListener = l;
    }

    public void setOnHistoryDeleteClickListener(OnHistoryDeleteClickListener l) {
        mDeleteClickListener = l;
    }

    public void setOnHistoryLongClickListener(OnHistoryLongClickListener l) {
        mLongClickListener = l;
    }

    public void setOnHistoryBoundaryListener(OnHistoryBoundaryListener l) {
        mBoundaryListener = l;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_search_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // The keyword is captured at bind time. Each listener receives it together with the
        // holder's position at the moment of the event.
        final String keyword = mHistory.get(position);
        holder.tvKeyword.setText(keyword);
        TvFocusHelper.setupButtonFocus(holder.itemView);
        // Focus styling is applied to the delete button only when the layout provides one.
        if (holder.btnDelete != null) {
            TvFocusHelper.setupButtonFocus(holder.btnDelete);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onHistoryClick(keyword, holder.getAdapterPosition());
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mLongClickListener != null) {
                    // Without a listener, false is returned so the long press counts as not
                    // handled.
                    return mLongClickListener.onHistoryLongClick(keyword, holder.getAdapterPosition());
                }
                return false;
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeleteClickListener != null) {
                    mDeleteClickListener.onHistoryDeleteClick(keyword, holder.getAdapterPosition());
                }
            }
        });

        // 允许从历史列表往上/左焦点跳出
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Read at key time so the boundary checks use the row's current place in the list.
                int pos = holder.getAdapterPosition();
                // Only key-down events act. Key-up returns false, so a single press of Enter does
                // not fire the click twice.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Select/Enter 触发点击
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    // performClick runs the click listener set above, so D-pad select and touch
                    // share one path.
                    v.performClick();
                    return true;
                }
                // 上：第一行(0-4)向上跳出
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos < 5 && mBoundaryListener != null) {
                    return mBoundaryListener.onHistoryTopBoundary(pos);
                }
                // 左：最左列(0,5,10,…)向左跳出
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (pos % 5) == 0 && mBoundaryListener != null) {
                    return mBoundaryListener.onHistoryLeftBoundary(pos);
                }
                // Right, Down, other keys, and boundary keys with no boundary listener all fall
                // back to default handling.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mHistory.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are looked up once when the holder is created, so binding does no view
         * searches.
         */
        public final TextView tvKeyword;
        public final TextView btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvKeyword = itemView.findViewById(R.id.tv_history_keyword);
            btnDelete = itemView.findViewById(R.id.btn_delete_history);
        }
    }
}
