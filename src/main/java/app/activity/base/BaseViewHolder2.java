/*
 * Keeps a RecyclerView row view and looks up its children with the return type inferred from the
 * call site.
 */
package app.activity.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder2 extends RecyclerView.ViewHolder {
    public View view;

    public BaseViewHolder2(View view) { super(view); this.view = view;
    }

    public final <T extends View> T findViewById3(int id) {
        return view.findViewById(id);
    }
}
