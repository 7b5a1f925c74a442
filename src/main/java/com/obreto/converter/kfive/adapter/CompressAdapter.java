/*
 * Lists media items with a thumbnail that Glide loads from the item's path, the item's name, and a
 * line showing its size and dimensions.
 */
package com.obreto.converter.kfive.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.MediaModel;

public class CompressAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    public CompressAdapter() {
        super(R.layout.item_compress);
    }
    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        ImageView imageView = helper.getView(R.id.iv_item1);
        Glide.with(getContext()).load(item.getPath()).into(imageView);
        helper.setText(R.id.tv_item1, item.getName());
        // For example, a size of "2MB" with width 1080 and height 1920 is shown as
        // "2MB，1080*1920", with a full-width comma.
        helper.setText(R.id.tv_item2, item.getSize() + "，" + item.getWidth() + "*" + item.getHeight());
    }
}
