package com.obreto.converter.kfive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.TabModel;

import java.util.List;

/**
 * One row per tool; the click is handled by the fragment's item click listener.
 */
public class TabAdapter extends BaseQuickAdapter<TabModel, BaseViewHolder> {
    public TabAdapter(List<TabModel> data) {
        // Rows show only getTitle(). The list passed in becomes the adapter's data.
        super(R.layout.item_tab, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, TabModel item) {
        helper.setText(R.id.tv_title, item.getTitle());
    }
}
