package com.garsatix.snore.common.adapter;

import android.util.SparseIntArray;

import java.util.List;

/**
 * A {@link BaseQuickAdapter} whose rows take their layout from their view type:
 * getDefItemViewType picks the type, addItemType maps a type to a layout and
 * setDefaultViewTypeLayout gives the layout of the default type.
 */
public abstract class BaseMultiItemQuickAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        super(data);
    }

    protected void setDefaultViewTypeLayout(int layoutResId) {
        addItemType(DEFAULT_VIEW_TYPE, layoutResId);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getLayoutId(int viewType) {
        return layouts.get(viewType);
    }
}
