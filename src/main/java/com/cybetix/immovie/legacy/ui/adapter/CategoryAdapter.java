/*
 * Shows category names as a RecyclerView list and highlights one selected row with a different
 * text color. A click moves the highlight first and then reports the category and its position to
 * the listener. The selection is a plain index kept apart from the data, so replacing the
 * categories does not reset it.
 */
package com.cybetix.immovie.legacy.ui.adapter;

import android.content.Context;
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
 * 分类列表适配器
 *
 * 交互设计:
 * - 点击分类项 → setSelectedPosition() 更新选中高亮 → 回调 OnCategoryClickListener
 * - 选中项使用 primary_light 文字色区别于未选中
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(String category, int position);
    }

    private final Context mContext;
    private final List<String> mCategories = new ArrayList<>();
    /**
     * Index of the highlighted row. It starts at 0, so the first category is highlighted before
     * any click. It is not cleared or clamped when the list is replaced.
     */
    private int mSelectedPosition = 0;
    private OnCategoryClickListener mListener;

    public CategoryAdapter(Context context) {
        mContext = context;
    }

    public void setListener(OnCategoryClickListener listener) {
        mListener = listener;
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen. A null argument leaves the list empty. Every row is redrawn.
     */
    public void setCategories(List<String> categories) {
        mCategories.clear();
        if (categories != null) {
            mCategories.addAll(categories);
        }
        notifyDataSetChanged();
    }

    /**
     * 更新选中状态。注意：每次 setSelectedPosition 仅更新高亮显示，
     * 不会触发数据重新加载。
     */
    public void setSelectedPosition(int position) {
        // Both the old and the new row are refreshed, so one loses the highlight and the other
        // gains it. For example, moving from 2 to 5 rebinds only rows 2 and 5.
        int old = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public String getSelectedCategory() {
        // An index outside the list falls back to "全部". This happens, for example, while the list
        // is empty.
        if (mSelectedPosition >= 0 && mSelectedPosition < mCategories.size()) {
            return mCategories.get(mSelectedPosition);
        }
        return "全部";
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_live_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String cat = mCategories.get(position);
        holder.tvName.setText(cat);

        // Each row compares its bound position with the selected index only at bind time. That is
        // why setSelectedPosition must notify both affected rows.
        boolean isSelected = position == mSelectedPosition;
        holder.tvName.setTextColor(mContext.getResources().getColor(
                isSelected ? R.color.primary_light : R.color.text_primary));

        TvFocusHelper.setupButtonFocus(holder.itemView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight is moved before the listener runs, so a listener that calls
                // getSelectedPosition sees the new value. The position is read from the holder at
                // click time rather than captured at bind, because the row may have shifted since
                // then.
                setSelectedPosition(holder.getAdapterPosition());
                if (mListener != null) {
                    mListener.onCategoryClick(cat, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_live_cat_name);
        }
    }
}
