/*
 * Lists string options, each with a selected or normal mark that follows the inherited check
 * position.
 */
package com.obreto.converter.kfive.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;

import java.util.List;

public class CompressVidAdapter extends BaseCheckPositionAdapter<String, BaseViewHolder> {
    public CompressVidAdapter(List<String> data) {
        super(R.layout.item_compress_vid, data);
        // Starts at 0, so the first option is already selected when the list appears, unlike
        // ChoiceAdapter, which starts at -1.
        baseCheckPosition = 0;
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.tv_item, item);
        ImageView imageView = helper.getView(R.id.check);
        if (baseCheckPosition == getItemPosition(item)) {
            imageView.setImageResource(R.mipmap.ys_sel);
        } else {
            imageView.setImageResource(R.mipmap.ys_nor);
        }
    }
}
