/*
 * Adds one selected position to a quick adapter, and subclasses read baseCheckPosition in convert
 * to draw the selected look. updateCheckPosition moves the selection and redraws the old and new
 * rows. updateCheckData replaces the selected item. getCheckData returns the selected item, or
 * null when the position is out of range.
 */
package com.obreto.converter.kfive.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class BaseCheckPositionAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {
    /**
     * Left at 0 unless a subclass constructor sets it. A negative value means nothing is selected.
     */
    protected int baseCheckPosition;//选中位置

    public BaseCheckPositionAdapter(int layoutResId) {
        super(layoutResId);
    }

    public BaseCheckPositionAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /**
     * 选中
     */
    public boolean updateCheckPosition(int position) {
        if (baseCheckPosition == position) {
            return false;
        }

        // Only positions past the end are rejected here. Negative positions pass this check.
        if (position > getItemCount() - 1) {
            return false;
        }

        int temp = baseCheckPosition;
        baseCheckPosition = position;
        // Both rows are redrawn, so a move from 2 to 5 clears the mark on row 2 and draws it on
        // row 5.
        notifyItemChanged(temp);
        notifyItemChanged(baseCheckPosition);

        return true;
    }

    /**
     * 更新选中
     */
    public void updateCheckData(T t) {
        // Does nothing while no row is selected.
        if (baseCheckPosition >= 0) {
            setData(baseCheckPosition, t);
        }
    }

    public int getBaseCheckPosition() {
        return baseCheckPosition;
    }

    public T getCheckData() {
        if (baseCheckPosition < 0 || baseCheckPosition >= getItemCount())
            return null;
        return getItem(baseCheckPosition);
    }
}
