package com.evdavan.aio.record;

import android.content.Context;
import android.view.View;

/**
 * A block that builds its view when it is made: createView hands that view out, and detaching
 * releases what the view holds.
 */
public abstract class RecordDetailItem extends ResultDetailView {

    RecordDetailItem(Context context, RecordFragment.RecordData section) {
        super(context, section);
    }

    public abstract View getView();

    public abstract void release();

    @Override
    public View createView() {
        return getView();
    }

    @Override
    public void detach() {
        release();
        super.detach();
    }
}
