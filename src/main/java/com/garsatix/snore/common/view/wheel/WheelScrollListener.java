package com.garsatix.snore.common.view.wheel;

/**
 * Told each time the item at the centre of a WheelView changes; the first report has oldIndex -1.
 */
public interface WheelScrollListener {
    void onItemChanged(WheelView wheelView, int oldIndex, int newIndex);
}
