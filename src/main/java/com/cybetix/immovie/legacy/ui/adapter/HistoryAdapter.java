/*
 * Shows watch history as poster cards in a grid, reusing the poster layout. Each card gets the
 * title, an episode line with the percentage watched when a duration and position are known, a
 * source tag, and a cover loaded with Glide. Clicks, long clicks and D-pad keys are forwarded to
 * listeners set by the caller. mSpanCount must match the grid's column count so the key listener
 * can tell when a card sits in the first column or the top row, and can hand left or up presses to
 * the boundary listener.
 */
package com.cybetix.immovie.legacy.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.model.HistoryItem;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private final List<HistoryItem> mList = new ArrayList<>();
    private final Context mContext;
    private OnHistoryClickListener mClickListener;
    private OnHistoryLongClickListener mLongClickListener;
    private OnKeyBoundaryListener mBoundaryListener;
    /**
     * Column count used only for the boundary checks. It defaults to 5, and setSpanCount replaces
     * zero or negative values with 5, which keeps the modulo below from dividing by zero.
     */
    private int mSpanCount = 5;

    /**
     * Lets the caller move focus out of the grid. Returning true consumes the key, while false
     * leaves it to the default focus search.
     */
    public interface OnKeyBoundaryListener {
        boolean onLeftBoundary(int position);
        boolean onTopBoundary(int position);
    }

    public interface OnHistoryClickListener {
        void onHistoryClick(HistoryItem item, int position);
    }

    public interface OnHistoryLongClickListener {
        boolean onHistoryLongClick(HistoryItem item, int position);
    }

    /**
     * Built once and shared by every card. The placeholder covers both loading and failed loads,
     * and DiskCacheStrategy.ALL caches both original and resized images.
     */
    private final RequestOptions mGlideOptions;

    public HistoryAdapter(Context context) {
        mContext = context;
        mGlideOptions = new RequestOptions()
                .placeholder(R.drawable.bg_poster_placeholder)
                .error(R.drawable.bg_poster_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount > 0 ? spanCount : 5;
    }

    public void setBoundaryListener(OnKeyBoundaryListener listener) {
        mBoundaryListener = listener;
    }

    public void setData(List<HistoryItem> items) {
        mList.clear();
        if (items != null) {
            mList.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setOnHistoryClickListener(OnHistoryClickListener listener) {
        mClickListener = listener;
    }

    public void setOnHistoryLongClickListener(OnHistoryLongClickListener listener) {
        mLongClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 复用 item_vod_poster 的海报布局
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_vod_poster, parent, false);
        TvFocusHelper.setupTvPosterFocus(view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int pos) {
        HistoryItem item = mList.get(pos);
        holder.tvTitle.setText(item.getVodName());

        // 设置集数与百分比进度文本
        String episodeName = item.getEpisodeName();
        // Both values must be positive; this also stops a zero duration from causing a division by
        // zero below.
        if (item.getDurationMs() > 0 && item.getPositionMs() > 0) {
            // Multiplying before dividing keeps precision: 1,800,000 ms of 3,600,000 ms gives 50,
            // shown as the episode name followed by (50%).
            int percent = (int) ((item.getPositionMs() * 100) / item.getDurationMs());
            holder.tvRemarks.setText(String.format(Locale.getDefault(), "%s (%d%%)", episodeName, percent));
        } else {
            holder.tvRemarks.setText("看至: " + episodeName);
        }
        holder.tvRemarks.setVisibility(View.VISIBLE); // 即使没进度，也显示集数提示

        // 数据源标签，为空时显示“历史”
        String src = item.getSourceName();
        if (TextUtils.isEmpty(src)) src = "历史";
        holder.tvSourceTag.setText(src);

        // 加载封面
        if (!TextUtils.isEmpty(item.getVodPic())) {
            Glide.with(mContext).load(item.getVodPic()).apply(mGlideOptions).into(holder.ivPoster);
        } else {
            holder.ivPoster.setImageResource(R.drawable.bg_poster_placeholder);
        }

        holder.itemView.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onHistoryClick(item, holder.getAdapterPosition());
            }
        });

        // Returns the listener's answer, so the listener decides whether the long press is
        // consumed; with no listener set, it is not consumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (mLongClickListener != null) {
                return mLongClickListener.onHistoryLongClick(item, holder.getAdapterPosition());
            }
            return false;
        });

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    v.performClick();
                    return true;
                }
                if (mBoundaryListener != null) {
                    // pos is the position captured at bind time. With 5 columns, positions 0, 5
                    // and 10 start rows, so left there goes to onLeftBoundary, and positions 0 to
                    // 4 form the top row, so up there goes to onTopBoundary.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && pos % mSpanCount == 0) {
                        return mBoundaryListener.onLeftBoundary(pos);
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos < mSpanCount) {
                        return mBoundaryListener.onTopBoundary(pos);
                    }
                }
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView ivPoster;
        public final TextView tvTitle;
        public final TextView tvRemarks;
        public final TextView tvSourceTag;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.iv_poster);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvRemarks = itemView.findViewById(R.id.tv_remarks);
            tvSourceTag = itemView.findViewById(R.id.tv_source_tag);
        }
    }
}
