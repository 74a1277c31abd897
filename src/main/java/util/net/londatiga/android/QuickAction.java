/*
 * A PopupWindow holding a LinearLayout in the orientation given at construction, with one padded
 * TextView per added ActionItem. A click on an item reports its position and id to the current
 * listener, then dismisses the popup unless the item was added as sticky.
 */
package util.net.londatiga.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import util.android.view.ScreenUtil;

/**
 * A popup list of action items, in a LinearLayout orientation, that reports the clicked one.
 */
public class QuickAction extends PopupWindow {
    /**
     * Told the position and id of the clicked item.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final LinearLayout container;
    private OnActionItemClickListener listener;

    public QuickAction(Context context, int orientation) {
        super(context);
        container = new LinearLayout(context);
        container.setOrientation(orientation);
        setContentView(container);
        // WRAP_CONTENT sizes the popup to its items.
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * A sticky item leaves the popup open after its click.
     */
    public void addActionItem(final ActionItem item, final boolean sticky) {
        // The child count before adding, so items are numbered 0, 1, 2 in the order they are
        // added.
        final int pos = container.getChildCount();
        TextView view = new TextView(container.getContext());
        view.setText(item.title);
        // The icon goes to the left of the title; a null icon leaves that side empty.
        view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = ScreenUtil.dpToPx(container.getContext(), 12);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so a listener set after the items were
                // added still hears their clicks.
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, item.actionId);
                }
                if (!sticky) {
                    dismiss();
                }
            }
        });
        container.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }
}
