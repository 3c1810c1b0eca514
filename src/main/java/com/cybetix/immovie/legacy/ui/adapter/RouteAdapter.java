/*
 * Lists playback routes by source name as rows with one highlighted, using the same selection
 * pattern as the episode list. setData sets the rows and the initial selection, and a click moves
 * the highlight before notifying the listener.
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
import com.cybetix.immovie.legacy.model.PlayGroup;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {

    private final List<PlayGroup> mList = new ArrayList<>();
    private final Context mContext;
    private OnRouteClickListener mListener;
    /**
     * Index of the highlighted route, starting at the first. It is not range checked, so an
     * out-of-range value highlights no row.
     */
    private int mSelectedPosition = 0;

    public interface OnRouteClickListener {
        void onRouteClick(PlayGroup route, int position);
    }

    public RouteAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<PlayGroup> routes, int selectedPosition) {
        mList.clear();
        if (routes != null) {
            mList.addAll(routes);
        }
        mSelectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnRouteClickListener(OnRouteClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_route, parent, false);
        TvFocusHelper.setupButtonFocus(view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PlayGroup group = mList.get(position);
        holder.tvName.setText(group.getFromName());

        // The highlight is recomputed on each bind, and any change to mSelectedPosition takes
        // effect through notifyDataSetChanged, which rebinds every row.
        boolean isSelected = (position == mSelectedPosition);
        holder.itemView.setSelected(isSelected);
        holder.tvName.setTextColor(isSelected ? 0xFF34D399 : Color.WHITE);

        holder.itemView.setOnClickListener(v -> {
            // The layout position is read at click time, and the listener receives that index
            // along with the route captured when the row was bound.
            mSelectedPosition = holder.getLayoutPosition();
            notifyDataSetChanged();
            if (mListener != null) {
                mListener.onRouteClick(group, mSelectedPosition);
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
            tvName = itemView.findViewById(R.id.tv_route_name);
        }
    }
}
