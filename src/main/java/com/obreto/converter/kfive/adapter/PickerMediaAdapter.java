package com.obreto.converter.kfive.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.obreto.converter.kfive.R;
import com.obreto.converter.kfive.entity.MediaModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picker grid: a tap checks or unchecks an item. Checked items are kept in the order they were
 * checked and matched by path, so records handed back in from an earlier pick count as checked.
 */
public class PickerMediaAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    /**
     * Upper limit on checked items. A tap past it calls maxPickerPrompt and checks nothing.
     */
    private final int max;
    private final ArrayList<MediaModel> checkModels = new ArrayList<>();
    private Listener listener;

    public PickerMediaAdapter(ArrayList<MediaModel> data, int max) {
        super(R.layout.item_picker_media, data);
        this.max = max;
        // Set here, so every instance toggles on tap.
        setOnItemClickListener((adapter, view, position) -> toggle(position));
    }

    public PickerMediaAdapter(ArrayList<MediaModel> data, int max, List<MediaModel> beforeRecord) {
        this(data, max);
        // beforeRecord must not be null, because addAll(null) throws. Its entries are taken as
        // given, even beyond max.
        checkModels.addAll(beforeRecord);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        ImageView imageView = helper.getView(R.id.iv_thumb);
        // Pictures and videos get a thumbnail; an audio file has none and shows only its name.
        Glide.with(getContext()).load(new File(item.getPath())).centerCrop().into(imageView);
        helper.setText(R.id.tv_name, item.getName());
        helper.setImageResource(R.id.iv_check, indexOf(item) >= 0 ? R.mipmap.checked : R.mipmap.unchecked);
    }

    private void toggle(int position) {
        MediaModel item = getItem(position);
        int index = indexOf(item);
        if (index >= 0) {
            checkModels.remove(index);
        } else if (checkModels.size() >= max) {
            if (listener != null) {
                listener.maxPickerPrompt();
            }
            return;
        } else {
            checkModels.add(item);
        }
        // Only the tapped row is rebound.
        notifyItemChanged(position);
    }

    private int indexOf(MediaModel item) {
        for (int i = 0; i < checkModels.size(); i++) {
            // Compares paths, so every checked model needs a non-null path.
            if (checkModels.get(i).getPath().equals(item.getPath())) {
                return i;
            }
        }
        return -1;
    }

    public ArrayList<MediaModel> getCheckModels() {
        // The live list, not a copy: changes to it change what the grid shows as checked.
        return checkModels;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void maxPickerPrompt();
    }
}
