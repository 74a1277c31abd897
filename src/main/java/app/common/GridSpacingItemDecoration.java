/*
 * Item decoration that adds a horizontal gap of spacing pixels beside each item, alternating the
 * side by adapter position, with no vertical gaps. In a two-column grid the inner sides meet, so
 * the columns sit 2 x spacing apart.
 */
package app.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;

    }

    // Odd positions get the spacing on the left, even ones on the right
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no position gives -1, and -1 % 2 is -1 in Java, so it takes the even branch.
        int position = parent.getChildAdapterPosition(view);
        if(position % 2 == 1){
            outRect.left = spacing;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }else{
            outRect.left = 0;
            outRect.right = spacing;
            outRect.top = 0;
            outRect.bottom = 0;
        }


    }
    }
