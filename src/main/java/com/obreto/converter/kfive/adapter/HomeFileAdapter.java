/*
 * Shows home-screen file entries with their name, time, an optional count line, and either a fixed
 * icon or, for flag 9, a preview of the file loaded by Glide. Selection is held in checkModels,
 * which the check icon reflects through image levels 1 and 2, and which setCheck, setunCheck and
 * checkAll clear or fill. In single mode, tapping the check icon makes that item the only
 * selection and redraws every row. Otherwise the tap toggles the item, but only while a listener
 * is set. Row taps and long presses are passed to the listener with the item's position.
 */
package com.obreto.converter.kfive.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.HomeFileModel;

import java.util.ArrayList;
import java.util.List;

public class HomeFileAdapter extends BaseQuickAdapter<HomeFileModel, BaseViewHolder> {

    private boolean isCheck;
    private boolean single=false;
    /**
     * contains and remove rely on the equality of HomeFileModel, so the selection matches items by
     * equals rather than by position.
     */
    private final ArrayList<HomeFileModel> checkModels = new ArrayList<>();

    public HomeFileAdapter(List<HomeFileModel> data) {
        super(R.layout.item_home_file, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeFileModel item) {
        helper.setText(R.id.tv_item_home_file_name, item.getFileName());
        helper.setText(R.id.tv_item_home_file_time, item.getTime());
        ImageView imageView = helper.getView(R.id.iv_item_home_file);
        // Items with a flag other than 9 show the resource from getIcon. Flag 9 items load getFile
        // with a placeholder colour and a centre crop.
        if(item.getFlag()!=9){
            imageView.setImageResource(item.getIcon());
        }else{
            Glide.with(getContext()).load(item.getFile()).placeholder(R.color.default_bg).apply(new RequestOptions().centerCrop()).into(imageView);
        }

        TextView tvItemHomeFileDes = helper.getView(R.id.tv_item_home_file_des);
        // A null or empty count hides the line entirely, so the row takes no space for it.
        if (TextUtils.isEmpty(item.getCount())) {
            tvItemHomeFileDes.setVisibility(View.GONE);
        } else {
            tvItemHomeFileDes.setVisibility(View.VISIBLE);
            tvItemHomeFileDes.setText(item.getCount());
        }

        ImageView imageViewCheck = helper.getView(R.id.iv_item_home_file_check);
        imageViewCheck.setVisibility(View.VISIBLE);
        // Level 2 marks a checked row and level 1 an unchecked one. The icon is set on every bind
        // because recycled views keep their old level.
        imageViewCheck.setImageLevel(checkModels.contains(item) ? 2 : 1);

        helper.getView(R.id.ll_item_home_file).setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item, getItemPosition(item));
            }
        });

        helper.getView(R.id.iv_item_home_file_check).setOnClickListener(v -> {
            if(single) {
                checkModels.clear();
                checkModels.add(item);
                // A full refresh is needed so that the previously checked row returns to level 1.
                notifyDataSetChanged();
            }else if (listener != null) {
                // The current state is read from the drawable's level rather than from
                // checkModels. A level of 1 becomes 2 and adds the item, and 2 becomes 1 and
                // removes it.
                int i = imageViewCheck.getDrawable().getLevel();
                i = i == 1 ? 2 : 1;
                imageViewCheck.setImageLevel(i);
                if (i == 2) {
                    //选中
                    checkModels.add(item);
                } else {
                    checkModels.remove(item);
                }
            }
        });

        helper.getView(R.id.ll_item_home_file).setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onItemLongClick(item, getItemPosition(item));
            }
            // A handled long press is consumed, so no click follows it on release.
            return listener != null;
        });
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
        // Switching check mode always clears the selection. The isCheck value is stored as passed.
        checkModels.clear();
        notifyDataSetChanged();
    }

    public void setunCheck(){
        checkModels.clear();
        notifyDataSetChanged();
    }

    /**
     * 全选
     *
     * @param isAll true 全选，false 清空选中
     */
    public void checkAll(boolean isAll) {
        checkModels.clear();
        if (isAll) {
            // Copies the current data. Items added later are not selected automatically.
            checkModels.addAll(getData());
        }
        notifyDataSetChanged();
    }

    public ArrayList<HomeFileModel> getCheckModels() {
        // Returns the internal list itself, so changes the caller makes alter the adapter's
        // selection.
        return checkModels;
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSingle(boolean single){
        this.single=single;
    }

    public interface Listener {
        void onItemClick(HomeFileModel homeFileModel, int position);

        void onItemLongClick(HomeFileModel homeFileModel, int position);
    }
}
