package util.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garsatix.snore.common.view.wheel.WheelScrollListener;
import com.garsatix.snore.common.view.wheel.WheelView;

/**
 * The wheel picker of the time dialogs: a WheelView whose LoopListener hears the items that the
 * user scrolls to, not the ones set by setDataList or setInitPosition.
 */
public class LoopView extends WheelView {
    private boolean touched;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoopListener(final LoopListener listener) {
        setScrollListener(new WheelScrollListener() {
            @Override
            public void onItemChanged(WheelView wheelView, int oldIndex, int newIndex) {
                if (touched) {
                    listener.onItemSelected(newIndex);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touched = true;
        return super.onTouchEvent(event);
    }
}
