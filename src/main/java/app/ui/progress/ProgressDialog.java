package app.ui.progress;

import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.ids.LayoutResIds;
import app.res.ids.WidgetResIds;

import com.garsatix.snore.common.base.BaseActivity2;

public class ProgressDialog extends BaseActivity2 {
    private TextView messageView;
    private String message;

    @Override
    protected int getLayoutId() {
        return LayoutResIds.layoutItem;
    }

    @Override
    protected void initViews() {
        setCancelable(false);
        ProgressBar progressBar = (ProgressBar) findView(WidgetResIds.progressBarId);
        messageView = (TextView) findView(WidgetResIds.messageId);
        messageView.setText(message);
    }

    public void setMessage(String message) {
        // Stored so initViews can apply it if the view is not built yet. Otherwise it is applied
        // immediately.
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
