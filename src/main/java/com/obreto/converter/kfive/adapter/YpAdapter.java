package com.obreto.converter.kfive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.MediaModel;

import java.util.ArrayList;

/**
 * Audio list with multi-check: a tap on a row checks or unchecks it. checkModels keeps the
 * checking order and relies on MediaModel equality (by path).
 */
public class YpAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    private final ArrayList<MediaModel> checkModels = new ArrayList<>();

    public YpAdapter(ArrayList<MediaModel> data) {
        super(R.layout.item_yp, data);
        setOnItemClickListener((adapter, view, position) -> {
            MediaModel item = getItem(position);
            // remove returns false when the item is absent, so one call toggles it. Matching is by
            // path, so another instance with the same path unchecks.
            if (!checkModels.remove(item)) {
                checkModels.add(item);
            }
            notifyItemChanged(position);
        });
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        helper.setText(R.id.tv_name, item.getName());
        helper.setText(R.id.tv_size, item.getSize());
        // Set on every bind, because rows are recycled.
        helper.setImageResource(R.id.iv_check, checkModels.contains(item) ? R.mipmap.checked : R.mipmap.unchecked);
    }

    public ArrayList<MediaModel> getCheckModels() {
        // The live list in checking order, not a copy.
        return checkModels;
    }
}
