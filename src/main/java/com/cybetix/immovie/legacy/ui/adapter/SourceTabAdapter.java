/*
 * Keeps a copy of the tab items and one selected index, and onBindViewHolder paints each row from
 * that index and wires its listeners. A click moves the index to the row, rebinds every row, then
 * informs OnTabClickListener; remote confirm keys go through that same click. D-pad right goes to
 * OnKeyRightListener when one is set.
 */
package com.cybetix.immovie.legacy.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.model.VodSite;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页左侧来源筛选列表，每行显示来源名与结果数，选中行高亮。
 * The index in mSelectedPosition is not range-checked, so a value past the end highlights nothing.
 */
public class SourceTabAdapter extends RecyclerView.Adapter<SourceTabAdapter.ViewHolder> {

    /**
     * 一个来源标签。site 为 null 表示“全部”。
     */
    public static class TabItem {
        public final String name;
        /**
         * Shown as text through String.valueOf, so any int is printed as given.
         */
        public final int count;
        public final VodSite site;

        public TabItem(String name, int count, VodSite site) {
            this.name = name;
            this.count = count;
            this.site = site;
        }
    }

    public interface OnTabClickListener {
        void onTabClick(TabItem item, int position);
    }

    public interface OnKeyRightListener {
        void onKeyRight(int position);
    }

    private final List<TabItem> mList = new ArrayList<>();
    private final Context mContext;
    private OnTabClickListener mTabClickListener;
    private OnKeyRightListener mKeyRightListener;
    /**
     * Starts at 0, so the first row is highlighted until a click or setSelectedPosition moves it.
     */
    private int mSelectedPosition = 0;

    public SourceTabAdapter(Context context) {
        mContext = context;
    }

    /**
     * Copies the tabs and keeps the current selection index. Null leaves the list empty.
     */
    public void setData(List<TabItem> items) {
        mList.clear();
        if (items != null) {
            mList.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Every row is rebound so the old highlight clears; the click listener is not called.
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mTabClickListener = listener;
    }

    public void setOnKeyRightListener(OnKeyRightListener listener) {
        mKeyRightListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_source_tab, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TabItem item = mList.get(position);
        holder.tvName.setText(item.name);
        holder.tvCount.setText(String.valueOf(item.count));

        boolean isSelected = (position == mSelectedPosition);
        // setSelected lets selected-state drawables on the row react, while the name color is
        // switched here in code.
        holder.itemView.setSelected(isSelected);
        holder.tvName.setTextColor(isSelected ? 0xFF34D399 : Color.WHITE);

        holder.itemView.setOnClickListener(v -> {
            // Selection moves to the clicked row, and all rows are rebound to clear the previous
            // highlight before the listener runs.
            mSelectedPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
            if (mTabClickListener != null) {
                // The tab is the one captured at bind time, paired with the position read at
                // click time.
                mTabClickListener.onTabClick(item, mSelectedPosition);
            }
        });

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down events are acted on; other actions and keys return false and keep
            // default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    // Confirm keys reuse the click listener, so remote and touch selection take
                    // one path.
                    v.performClick();
                    return true;
                }
                // 右键交给宿主把焦点移入结果网格；没有监听时走默认焦点查找
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mKeyRightListener != null) {
                    // The position may be RecyclerView.NO_POSITION while the row is being removed,
                    // and is passed on as is.
                    mKeyRightListener.onKeyRight(holder.getAdapterPosition());
                    return true;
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
        public final TextView tvName;
        public final TextView tvCount;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_tab_name);
            tvCount = itemView.findViewById(R.id.tv_tab_count);
        }
    }
}
