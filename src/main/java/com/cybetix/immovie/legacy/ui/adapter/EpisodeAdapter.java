/*
 * Shows episodes as rows with one position highlighted by selected state and text colour. The
 * caller sets the data together with an initial selection and listens for clicks.
 */
package com.cybetix.immovie.legacy.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.model.Episode;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    private final List<Episode> mList = new ArrayList<>();
    private final Context mContext;
    private OnEpisodeClickListener mListener;
    /**
     * Index of the highlighted row. It is not range checked, so a value outside the list
     * highlights nothing.
     */
    private int mSelectedPosition = 0;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(Episode episode, int position);
    }

    public EpisodeAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the rows and the selection together, then rebinds every row.
     */
    public void setData(List<Episode> episodes, int selectedPosition) {
        mList.clear();
        if (episodes != null) {
            mList.addAll(episodes);
        }
        mSelectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnEpisodeClickListener(OnEpisodeClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_episode, parent, false);
        TvFocusHelper.setupButtonFocus(view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Episode episode = mList.get(position);
        holder.tvName.setText(episode.getName());

        // 选中态渲染
        boolean isSelected = (position == mSelectedPosition);
        holder.itemView.setSelected(isSelected);
        holder.tvName.setTextColor(isSelected ? 0xFF34D399 : Color.WHITE);

        holder.itemView.setOnClickListener(v -> {
            // The layout position is read at click time. The click moves the highlight itself
            // before telling the listener, so the listener need not call setSelectedPosition.
            mSelectedPosition = holder.getLayoutPosition();
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onEpisodeClick(episode, mSelectedPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_episode_name);
        }
    }
}
