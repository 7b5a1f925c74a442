package com.obreto.converter.kfive.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;

import java.util.List;

/**
 * Archive formats; tv_name holds the format text the callers read back from the clicked view.
 * setPos marks the chosen one (position 0, "zip", at the start).
 */
public class YsgsAdapter extends BaseCheckPositionAdapter<String, BaseViewHolder> {
    public YsgsAdapter(List<String> data) {
        super(R.layout.item_ysgs, data);
    }

    public void setPos(int pos) {
        // The position callers pass is the tapped row's position.
        updateCheckPosition(pos);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        TextView tv = helper.getView(R.id.tv_name);
        tv.setText(item);
        // The position is looked up by equal string, so format names must be unique or a duplicate
        // resolves to the first one.
        if (getItemPosition(item) == baseCheckPosition) {
            tv.setBackgroundColor(Color.parseColor("#EFEFEF"));
        } else {
            // Cleared explicitly, because a recycled row keeps the highlight otherwise.
            tv.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
