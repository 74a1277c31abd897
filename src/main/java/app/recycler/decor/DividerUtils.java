/*
 * Builds a RecyclerView item decoration that draws a drawable as a horizontal divider under each
 * attached row except the last, spanning the list's width inside its left and right padding.
 */
package app.recycler.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerUtils {
    public static RecyclerView.ItemDecoration createDivider(Context context, int resourceId) {
        DividerDecoration itemDecoration = new DividerDecoration();
        itemDecoration.setDivider(context.getResources().getDrawable(resourceId));

        return itemDecoration;
    }

    public static class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        /**
         * Drawn in onDraw, before the rows, so a row that overlaps this area paints over the
         * divider.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            // Counts only attached children. With 4 children the loop runs for i = 0 to 2 and
            // draws three dividers; with 0 or 1 it draws none, and the last visible row gets no
            // divider even if more rows are off screen.
            int childCount = parent.getChildCount();

            // Draws a divider below every child except the last one
            for (int i = 0; i <= childCount - 2; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: child bottom 300, bottom margin 8 and intrinsic height 2 give bounds
                // from 308 to 310.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

        /**
         * Must be set before the list draws two or more rows, because onDraw uses the divider
         * without a null check.
         */
        public void setDivider(Drawable divider) { this.divider = divider; }
    }
}
