package com.obreto.converter.kfive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.MediaModel;

/**
 * The user's output files; rename, delete and share are child views whose clicks the fragment
 * handles (addChildClickViewIds).
 */
public class WorkAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    public WorkAdapter() {
        // Starts with no data; the list is set later.
        super(R.layout.item_work);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        helper.setText(R.id.tv_name, item.getName());
        // The size is ready-made text, e.g. "1.2MB", not a number.
        helper.setText(R.id.tv_size, item.getSize());
    }
}
