package com.obreto.converter.kfive.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.obreto.converter.kfive.R;

import java.util.ArrayList;

/**
 * Format names for ImageFormatActivity's popup list; getItem(position) is the format name.
 */
public class CompressFormatAdapter extends ArrayAdapter<String> {
    public CompressFormatAdapter(Context context, ArrayList<String> data) {
        // With only a layout id, ArrayAdapter needs simple_list_item's root to be a TextView.
        super(context, R.layout.simple_list_item, data);
    }
}
