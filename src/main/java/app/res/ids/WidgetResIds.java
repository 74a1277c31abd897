package app.res.ids;

import com.garsatix.snore.insomnia.R;

/**
 * 控件资源常量: the views of the progress dialog's layout.
 */
public final class WidgetResIds {

    public static final int progressBarId = R.id.progress_bar;
    public static final int messageId = R.id.message_text;

}
