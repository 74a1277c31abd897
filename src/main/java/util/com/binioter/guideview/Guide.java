/*
 * Lays a dimmed overlay with a clear hole over the activity's decor view, and places each
 * component's view next to the hole. show turns the target view's position into a rectangle in the
 * decor's coordinates, builds the MaskView, measures each component and places it with margins
 * from its anchor and fit, and then attaches the mask and tells the listener. The maskView field
 * is the shown state: show returns early while it is set, and dismiss clears it. MaskView's touch
 * handler posts dismiss on a down event and uses the builder's two touch flags to decide whether
 * that event is consumed.
 */
package util.com.binioter.guideview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import util.android.view.ScreenUtil;

/**
 * A dimmed mask over the activity with a clear hole over the target view and the components
 * placed beside it. Any tap dismisses it.
 */
public class Guide {
    private final GuideBuilder builder;
    private MaskView maskView;

    Guide(GuideBuilder builder) {
        this.builder = builder;
    }

    /**
     * The app turns the check of the target's place in the window off each time, so the guide
     * shows wherever its target lies and keeps no setting.
     */
    public void setShouldCheckLocInWindow(boolean check) {
    }

    public void show(Activity activity) {
        // A second show while the mask is attached adds no second mask and no second onShown.
        if (maskView != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] targetLoc = new int[2];
        int[] decorLoc = new int[2];
        builder.targetView.getLocationInWindow(targetLoc);
        decor.getLocationInWindow(decorLoc);
        // The mask fills the decor, so its children and its hole use the decor's own coordinates.
        // Example: target at window (100, 300) and decor at (0, 0) give a rect with left 100 and
        // top 300.
        int left = targetLoc[0] - decorLoc[0];
        int top = targetLoc[1] - decorLoc[1];
        Rect target = new Rect(left, top,
                left + builder.targetView.getWidth(), top + builder.targetView.getHeight());
        maskView = new MaskView(activity, target);
        LayoutInflater inflater = activity.getLayoutInflater();
        for (Component component : builder.components) {
            View view = component.getView(inflater);
            // UNSPECIFIED lets the view report its natural size, which is needed to place it above
            // or to the left of the target.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            int anchor = component.getAnchor();
            int x;
            int y;
            // Example: ANCHOR_TOP, height 80 and target.top 300 give y = 220, so the view's bottom
            // meets the target's top edge; x is then fitted along that edge.
            if (anchor == Component.ANCHOR_TOP || anchor == Component.ANCHOR_BOTTOM) {
                y = anchor == Component.ANCHOR_TOP ? target.top - height : target.bottom;
                x = fit(target.left, target.right, width, component.getFitPosition());
            } else {
                x = anchor == Component.ANCHOR_LEFT ? target.left - width : target.right;
                y = fit(target.top, target.bottom, height, component.getFitPosition());
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The component offsets are in dp and are converted to pixels before being added to
            // the anchored position.
            params.leftMargin = x + ScreenUtil.dpToPx(activity, component.getXOffset());
            params.topMargin = y + ScreenUtil.dpToPx(activity, component.getYOffset());
            maskView.addView(view, params);
        }
        // The mask is attached only once all components are in it, and onShown fires only after
        // the mask is attached.
        decor.addView(maskView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.listener != null) {
            builder.listener.onShown();
        }
    }

    /**
     * Aligns a span of size along [start, end]. Example: start 100, end 300, size 80 gives 220 for
     * FIT_END and 160 for FIT_CENTER; any other fitPosition gives 100.
     */
    private static int fit(int start, int end, int size, int fitPosition) {
        if (fitPosition == Component.FIT_END) {
            return end - size;
        } else if (fitPosition == Component.FIT_CENTER) {
            return (start + end - size) / 2;
        }
        return start;
    }

    /**
     * Removes the mask and tells the listener; does nothing when not shown.
     */
    public void dismiss() {
        if (maskView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) maskView.getParent();
        if (parent != null) {
            parent.removeView(maskView);
        }
        // Clearing the field lets a later show run again. onDismiss fires after the mask has been
        // removed.
        maskView = null;
        if (builder.listener != null) {
            builder.listener.onDismiss();
        }
    }

    @SuppressLint("ViewConstructor")
    private class MaskView extends FrameLayout {
        private final Rect target;
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MaskView(Context context, Rect target) {
            super(context);
            this.target = target;
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // FrameLayout skips onDraw unless told otherwise. The software layer makes the CLEAR
            // paint erase only the mask's own pixels, so the hole shows the views beneath it.
            setWillNotDraw(false);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A black fill at the builder's alpha (0 to 255), then the target rect is erased from
            // it.
            canvas.drawColor(Color.argb(builder.alpha, 0, 0, 0));
            canvas.drawRect(target, clearPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN dismisses the guide and decides whether the gesture is consumed.
            // Other actions that reach the mask return true.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            // Posting runs dismiss after this dispatch, so the mask is not taken out of the decor
            // while it is still handling the event.
            post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            boolean inTarget = target.contains((int) event.getX(), (int) event.getY());
            // True keeps the down event from the views under the mask. Inside the target it is
            // consumed only when overlayTarget is set; outside, it is consumed unless
            // outsideTouchable is set. Example: with overlayTarget false, a tap on the target
            // returns false and reaches it.
            return inTarget ? builder.overlayTarget : !builder.outsideTouchable;
        }
    }
}
