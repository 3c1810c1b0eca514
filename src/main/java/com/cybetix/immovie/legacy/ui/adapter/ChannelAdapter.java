/*
 * Lists live channels, showing each one's two-digit number, name and a summary of its lines. The
 * channel whose id equals the active id gets a "playing" marker and a highlighted name. Clicks are
 * only forwarded to the listener, and the adapter changes no state on click, so the caller must
 * call setActiveChannelId to move the highlight. getPositionForChannelId and getItem map between
 * ids, positions and channels.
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
import com.cybetix.immovie.legacy.model.LiveChannel;
import com.cybetix.immovie.legacy.model.LiveLine;
import com.cybetix.immovie.legacy.util.TvFocusHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播频道列表适配器
 *
 * 关键交互:
 * 1. 点击频道 → 回调 onChannelClick(channel, position)
 * 2. setActiveChannelId(channelId) → notifyDataSetChanged() 高亮当前播放频道
 *
 * 多线路: 若 channel.lines.size() > 1,显示 "路线名 (N条线)" 格式
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    private final Context mContext;
    private final List<LiveChannel> mChannels = new ArrayList<>();
    /**
     * Id of the channel marked as playing. The empty string means no channel, and a null argument
     * to setActiveChannelId is stored as empty.
     */
    private String mActiveChannelId = "";

    public interface OnChannelClickListener {
        void onChannelClick(LiveChannel channel, int position);
    }

    private OnChannelClickListener mListener;

    public ChannelAdapter(Context context) {
        mContext = context;
    }

    public void setListener(OnChannelClickListener listener) {
        mListener = listener;
    }

    /**
     * Copies the given channels into the adapter's own list. A null argument leaves the list
     * empty.
     */
    public void setChannels(List<LiveChannel> channels) {
        mChannels.clear();
        if (channels != null) {
            mChannels.addAll(channels);
        }
        notifyDataSetChanged();
    }

    public void setActiveChannelId(String channelId) {
        mActiveChannelId = channelId != null ? channelId : "";
        // Every row is redrawn, because the position of the previously active channel is not
        // tracked.
        notifyDataSetChanged();
    }

    /**
     * 根据 channelId 查找频道在列表中的位置，未找到返回 -1
     */
    public int getPositionForChannelId(String channelId) {
        // A null or empty id returns -1 without scanning, so the empty "no channel" id never
        // matches. The scan is linear and returns the first match if ids repeat.
        if (channelId == null || channelId.isEmpty()) return -1;
        for (int i = 0; i < mChannels.size(); i++) {
            if (channelId.equals(mChannels.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public LiveChannel getItem(int position) {
        // Out-of-range positions, such as the -1 from getPositionForChannelId, give null instead
        // of throwing.
        if (position >= 0 && position < mChannels.size()) {
            return mChannels.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_live_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final LiveChannel channel = mChannels.get(position);

        // %02d pads to at least two digits: 7 becomes "07", while 123 stays "123".
        holder.tvNum.setText(String.format("%02d", channel.getNumber()));
        holder.tvName.setText(channel.getName());

        // 显示线路信息
        List<LiveLine> lines = channel.getLines();
        String lineText;
        // Uses the first line's label, plus the count when there are several. For example, label
        // "A" with 3 lines gives "A (3条线)". A null or empty list gives "默认线路".
        if (lines != null && !lines.isEmpty()) {
            lineText = lines.get(0).getLabel();
            if (lines.size() > 1) {
                lineText += " (" + lines.size() + "条线)";
            }
        } else {
            lineText = "默认线路";
        }
        holder.tvLine.setText(lineText);

        // 当前播放高亮
        boolean isActive = channel.getId().equals(mActiveChannelId);
        // An inactive row hides the marker with GONE, so the marker takes no space.
        holder.tvPlaying.setVisibility(isActive ? View.VISIBLE : View.GONE);
        holder.tvName.setTextColor(mContext.getResources().getColor(
                isActive ? R.color.primary_light : R.color.text_primary));

        TvFocusHelper.setupButtonFocus(holder.itemView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Passes the channel captured at bind time together with the holder's position
                    // at click time.
                    mListener.onChannelClick(channel, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvNum;
        final TextView tvName;
        final TextView tvLine;
        final TextView tvPlaying;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNum = itemView.findViewById(R.id.tv_live_ch_num);
            tvName = itemView.findViewById(R.id.tv_live_ch_name);
            tvLine = itemView.findViewById(R.id.tv_live_ch_line);
            tvPlaying = itemView.findViewById(R.id.tv_live_ch_playing);
        }
    }
}
