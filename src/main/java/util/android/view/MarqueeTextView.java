/*
 * The constructor sets a single line, marquee ellipsis and endless repeat. startMarquee and
 * stopMarquee flip a flag and the selected state together.
 */
package util.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that scrolls while its marquee is started, without needing focus.
 */
public class MarqueeTextView extends AppCompatTextView {
    private boolean marquee;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    public void startMarquee() {
        marquee = true;
        setSelected(true);
    }

    public void stopMarquee() {
        marquee = false;
        setSelected(false);
    }

    @Override
    public boolean isFocused() {
        return marquee;
    }
}
