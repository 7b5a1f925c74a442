/*
 * Shows files with their name, size, modification time and type icon, plus a checked or unchecked
 * mark that follows the inherited check position.
 */
package com.obreto.converter.kfive.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.FileBean;
import com.obreto.converter.kfive.util.FileUtils;

import java.util.List;

public class ChoiceAdapter extends BaseCheckPositionAdapter<FileBean, BaseViewHolder> {

    public ChoiceAdapter(List<FileBean> data) {
        super(R.layout.item_choice, data);
        // Starts with no file chosen, so getCheckData returns null until updateCheckPosition picks
        // a row.
        baseCheckPosition = -1;
    }

    @Override
    protected void convert(BaseViewHolder helper, FileBean item) {
        helper.setText(R.id.tv_filename, FileUtils.getFileName(item.getPath()));
        helper.setText(R.id.tv_size, item.getSize());
        helper.setText(R.id.tv_time, FileUtils.getModifiedTime(item.getPath()));
        helper.setImageResource(R.id.iv_icon, FileUtils.getFileIconByPath(item.getPath()));
        ImageView imageView = helper.getView(R.id.check);
        // The row position is looked up from the item, so the mark moves only when
        // updateCheckPosition redraws the affected rows.
        if (baseCheckPosition == getItemPosition(item)) {
            imageView.setImageResource(R.mipmap.checked);
        } else {
            imageView.setImageResource(R.mipmap.unchecked);
        }
    }
}
