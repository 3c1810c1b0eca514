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
import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 影片海报网格适配器，用于首页收藏与搜索结果。
 *
 * Each card shows the poster, title, remarks and a source tag taken from typeName. Left and Up
 * presses at the grid's edge are reported to mBoundaryListener, so the host can move focus out of
 * the grid.
 */
public class VodPosterAdapter extends RecyclerView.Adapter<VodPosterAdapter.ViewHolder> {

    private final List<VodItem> mList = new ArrayList<>();
    private final Context mContext;
    private OnItemClickListener mClickListener;
    private OnItemLongClickListener mLongClickListener;
    private OnKeyBoundaryListener mBoundaryListener;
    /**
     * This must equal the grid's column count, or the first-column and top-row checks below pick
     * the wrong cells.
     */
    private int mSpanCount = 5;

    public interface OnKeyBoundaryListener {
        boolean onLeftBoundary(int position);
        boolean onTopBoundary(int position);
    }

    public interface OnItemClickListener {
        void onItemClick(VodItem item, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(VodItem item, int position);
    }

    private final RequestOptions mGlideOptions;

    public VodPosterAdapter(Context context) {
        mContext = context;
        mGlideOptions = new RequestOptions()
                .placeholder(R.drawable.bg_poster_placeholder)
                .error(R.drawable.bg_poster_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public void setSpanCount(int spanCount) {
        // Zero or a negative value falls back to 5, which also keeps the modulo below from
        // dividing by zero.
        mSpanCount = spanCount > 0 ? spanCount : 5;
    }

    public void setBoundaryListener(OnKeyBoundaryListener listener) {
        mBoundaryListener = listener;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. Null
     * clears the grid.
     */
    public void setData(List<VodItem> items) {
        mList.clear();
        if (items != null) {
            mList.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_vod_poster, parent, false);
        TvFocusHelper.setupTvPosterFocus(view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int pos) {
        VodItem item = mList.get(pos);
        holder.tvTitle.setText(item.getName());

        // 备注（如更新集数），为空时隐藏
        String remarks = item.getRemarks();
        if (TextUtils.isEmpty(remarks)) {
            holder.tvRemarks.setVisibility(View.GONE);
        } else {
            holder.tvRemarks.setText(remarks);
            holder.tvRemarks.setVisibility(View.VISIBLE);
        }

        // 数据源标签取自 typeName，为空时隐藏
        String src = item.getTypeName();
        if (TextUtils.isEmpty(src)) {
            holder.tvSourceTag.setVisibility(View.GONE);
        } else {
            holder.tvSourceTag.setText(src);
            holder.tvSourceTag.setVisibility(View.VISIBLE);
        }

        // 加载封面
        if (!TextUtils.isEmpty(item.getPic())) {
            Glide.with(mContext).load(item.getPic()).apply(mGlideOptions).into(holder.ivPoster);
        } else {
            // A recycled card may still have a request in flight for its old poster, so it is
            // cancelled before the placeholder is shown.
            Glide.with(mContext).clear(holder.ivPoster);
            holder.ivPoster.setImageResource(R.drawable.bg_poster_placeholder);
        }

        holder.itemView.setOnClickListener(v -> {
            if (mClickListener != null) {
                mClickListener.onItemClick(item, holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (mLongClickListener != null) {
                return mLongClickListener.onItemLongClick(item, holder.getAdapterPosition());
            }
            // Without a listener, the long press is not consumed.
            return false;
        });

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    v.performClick();
                    return true;
                }
                // The position is read at key time. A card that is being removed has none, and
                // its keys are left to the default focus search.
                int current = holder.getAdapterPosition();
                if (mBoundaryListener != null && current != RecyclerView.NO_POSITION) {
                    // A multiple of mSpanCount is in the first column. For example, with 4
                    // columns the first column holds 0, 4 and 8.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && current % mSpanCount == 0) {
                        return mBoundaryListener.onLeftBoundary(current);
                    }
                    // Positions below mSpanCount form the top row.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && current < mSpanCount) {
                        return mBoundaryListener.onTopBoundary(current);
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
