/*
 * Lists plain strings and shades the row at the inherited check position light grey, leaving all
 * other rows transparent.
 */
package com.obreto.converter.kfive.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;

import java.util.List;

public class AdjustAdapter extends BaseCheckPositionAdapter<String, BaseViewHolder> {
    public AdjustAdapter(List<String> data) {
        super(R.layout.item_adjust, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        TextView tv = helper.getView(R.id.tv_item);
        tv.setText(item);
        // The constructor never sets baseCheckPosition, so it keeps the int default 0 and the
        // first row starts highlighted.
        if (getItemPosition(item) == baseCheckPosition) {
            tv.setBackgroundColor(Color.parseColor("#EFEFEF"));
        } else {
            tv.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
