/*
 * Shows text in which tags of the form [img src=name/] are replaced by inline images from drawable
 * resources of that name. Every setText call wraps the text in a Spannable and scans it for tags.
 * Each matched tag is swapped for an ImageSpan covering the tag's characters, and text without
 * tags is shown unchanged.
 */
package util.android.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends AppCompatTextView {

    private static final Spannable.Factory factory = Spannable.Factory.getInstance();

    public TextViewWithImages(Context context) {
        super(context);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key allows only letters, digits and underscores, so "[img src=ic_star/]" maps to the
     * drawable ic_star, while a tag containing a space or dot is left as text. Returns whether any
     * image was placed.
     */
    private static boolean replaceImageTags(Context context, Spannable str) {
        boolean result = false;
        Matcher matcher = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E").matcher(str);
        while(matcher.find()) {
            String key = str.subSequence(matcher.start(1), matcher.end(1)).toString().trim();
            boolean replaceSpan = true;
            // A span reaching outside the tag blocks the replacement; spans inside it are removed
            for (ImageSpan existingSpan : str.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
                if (str.getSpanStart(existingSpan) < matcher.start() || str.getSpanEnd(existingSpan) > matcher.end()) {
                    replaceSpan = false;
                    break;
                }
                str.removeSpan(existingSpan);
            }
            // getIdentifier gives 0 when no drawable has that name, and the tag then stays visible
            // as text.
            int resId = context.getResources().getIdentifier(key, "drawable", context.getPackageName());

            if (replaceSpan && resId != 0) {
                str.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result = true;
            }
        }
        return result;
    }

    private static Spannable toSpannable(Context context, CharSequence text) {
        Spannable spannable = factory.newSpannable(text);
        replaceImageTags(context, spannable);
        return spannable;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Whatever buffer type the caller asks for, the text is stored as SPANNABLE so the image
        // spans survive.
        super.setText(toSpannable(getContext(), text), TextView.BufferType.SPANNABLE);
    }
}
