/*
 * TextView that turns on text selection in both constructors. When it is told the selection is
 * gone, it collapses the selection to a caret at offset 0 on Spannable text instead of passing the
 * change on.
 */
package util.android.text;

import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SelectableTextView extends AppCompatTextView {
    public SelectableTextView(Context context) {
        super(context);
        initSelectable();
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSelectable();
    }

    // 为 TextView 设置可选中
    private void initSelectable() {
        setTextIsSelectable(true);
    }

    // 重写此方法，并且经过判断，可以使 TextView 失去选中状态
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Bounds of -1 mean no selection; in that case text that is not Spannable is left
        // untouched and super is not called.
        if (selStart != -1 && selEnd != -1) {
            super.onSelectionChanged(selStart, selEnd);
        } else {
            CharSequence text = getText();
            if (text instanceof Spannable) {
                Selection.setSelection((Spannable) text, 0, 0);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
