/*
 * Bundles a row container with a sub view and title and value labels, all assigned by callers.
 * Visibility is read from and set on the container alone, and hiding uses GONE.
 */
package com.evdavan.aio.record;

import android.view.View;
import android.widget.TextView;

public class ViewGroupHolder {
    public View view;
    public View subView;
    public TextView titleText;
    public TextView valueText;

    public ViewGroupHolder() {
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean b) {
        view.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public ViewGroupHolder(String s) {
    }
}
