package com.obreto.converter.kfive.adapter;

import android.graphics.Color;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.TransformTypeModel;
import com.obreto.converter.kfive.util.ThisUtils;

import java.util.List;

/**
 * Output formats (TransformActivity) or voice effects (VoiceActivity); the checked one is
 * highlighted. Position 0 starts checked, so getCheckData() has a value from the start.
 */
public class TransformTypeAdapter extends BaseCheckPositionAdapter<TransformTypeModel, BaseViewHolder> {
    public TransformTypeAdapter() {
        // Uses the format list from ThisUtils.getTransformType().
        this(ThisUtils.getTransformType());
    }

    public TransformTypeAdapter(List<TransformTypeModel> data) {
        super(R.layout.item_transform_type, data);
        // Set after super, so the first row is highlighted before any tap.
        baseCheckPosition = 0;
    }

    @Override
    protected void convert(BaseViewHolder helper, TransformTypeModel item) {
        TextView tv = helper.getView(R.id.tv_item);
        tv.setText(item.getType());
        if (getItemPosition(item) == baseCheckPosition) {
            // Both branches set the color, because a recycled row keeps its old background.
            tv.setBackgroundColor(Color.parseColor("#EFEFEF"));
        } else {
            tv.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
