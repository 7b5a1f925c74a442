package com.obreto.converter.kfive.entity;

import java.util.ArrayList;

/**
 * What PickerMediaContract hands back: the request code of the launch and the picked items.
 */
public class PickerMediaResult {
    private final int requestCode;
    private final ArrayList<MediaModel> resultData = new ArrayList<>();

    public PickerMediaResult(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Appends to the items already held and keeps duplicates. The elements are copied in, so the
     * caller's list itself is not kept.
     */
    public void addData(ArrayList<MediaModel> data) {
        resultData.addAll(data);
    }

    /**
     * True when at least one item was picked.
     */
    public boolean isPicker() {
        return !resultData.isEmpty();
    }

    /**
     * Returns the live list, so a caller's changes show up in this result.
     */
    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
