/*
 * Lists audio entries by name, each with two independent markers: a play or pause toggle driven by
 * playPosition and a used or unused mark driven by usePosition, where -1 means none. A tap on the
 * toggle reports the item and the current play position to the listener, which decides what plays
 * and then calls updatePlayPosition. A tap on the mark changes usePosition inside the adapter.
 * Both kinds of update redraw only the old and new rows.
 */
package com.obreto.converter.kfive.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;

import java.util.List;

public class MusicAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    private int playPosition = -1;    // 播放位置
    private int usePosition = -1;     // 应用位置

    public MusicAdapter(List<String> data) {
        super(R.layout.item_music2, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {

        final ImageView toggle = helper.getView(R.id.iv_item1);
        final int itemPosition = getItemPosition(item);
        if (itemPosition == playPosition) {
            toggle.setImageResource(R.mipmap.ic_audio_pause);
        } else {
            toggle.setImageResource(R.mipmap.ic_audio_play);
        }

        helper.setText(R.id.tv_item, item);
        ImageView checked = helper.getView(R.id.iv_item2);
        if (itemPosition == usePosition) {
            checked.setImageResource(R.mipmap.icon_user_t);
        } else {
            checked.setImageResource(R.mipmap.icon_user);
        }

        // Taps are wired up only when a listener was set before the row was bound.
        if (mListener != null) {
            // playPosition is read when the tap happens. If the play position is 3 and row 3 is
            // tapped, the listener receives 3 for both position and itemPosition.
            toggle.setOnClickListener(v -> mListener.onPlay(item, playPosition, itemPosition));
            checked.setOnClickListener(view -> {
                // Tapping the row already in use clears the mark to -1. Tapping another row moves
                // it, so a move from 2 to 5 redraws rows 2 and 5.
                if (usePosition == itemPosition) {
                    updateUsePosition(-1);
                } else {
                    updateUsePosition(itemPosition);
                }
            });
        }
    }

    /**
     * 更新状态
     */
    public void updatePlayPosition(int position) {
        int temp = playPosition;
        playPosition = position;
        // -1 is skipped because it names no row to redraw.
        if (temp != -1) {
            notifyItemChanged(temp);
        }
        if (playPosition != -1) {
            notifyItemChanged(playPosition);
        }
    }

    private void updateUsePosition(int position) {
        int temp = usePosition;
        usePosition = position;
        if (temp != -1) {
            notifyItemChanged(temp);
        }
        if (usePosition != -1) {
            notifyItemChanged(usePosition);
        }
    }

    /**
     * Returns -1 when no entry is in use.
     */
    public int getUsePosition() {
        return usePosition;
    }

    private Listener mListener;

    public MusicAdapter setListener(Listener listener) {
        this.mListener = listener;
        // Returns this so that calls can be chained.
        return this;
    }

    public interface Listener {
        void onPlay(String path, int position, int itemPosition);
    }
}
