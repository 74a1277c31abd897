/*
 * Builds SpannableStringBuilder text with centered, colored or sized spans attached to chosen
 * substrings, and also offers resource-string formatting and an MD5 hex digest. Each set* method
 * changes the builder it is given and returns that same builder. Each create* method wraps a plain
 * string in a new builder and delegates to the matching set* method. Within a set* call, a failure
 * stops the loop silently, so spans already added stay and the remaining substrings get none.
 */
package app.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SpanUtils {

  /**
   * Draws its text vertically centered within the line.
   */
  public static class CenteredSpan extends ReplacementSpan {

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
      int bottom, Paint paint) {

      try {
        CharSequence subSequence = text.subSequence(start, end);

        FontMetricsInt metrics = paint.getFontMetricsInt();
        // The vertical midpoint of the glyph box, measured from baseline y, where ascent is
        // negative. The draw shifts the baseline so this midpoint meets the line's midpoint. For
        // example, with y=40, ascent=-30 and descent=8 the midpoint is 29; with top=0 and
        // bottom=50 the line midpoint is 25, so diff is 4 and the text is drawn at baseline 36.
        float tRatio = (y + metrics.descent + y + metrics.ascent) / (float)2;

        float vRatio = (bottom + top) / (float)2;

        float diff = tRatio - vRatio;

        canvas.drawText(subSequence.toString(), x, y - diff, paint);
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    }

    /**
     * Reports only the measured text width and leaves fontMetricsInt untouched, so the line height
     * comes from the surrounding text. It returns 0 if measuring throws.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
      FontMetricsInt fontMetricsInt) {

      int size = 0;
      try {
        CharSequence subSeq = text.subSequence(start, end);
        size = (int)paint.measureText(subSeq.toString());
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
      return size;
    }
  }

  public static SpannableStringBuilder setCenteredSpans(SpannableStringBuilder sstring,
    String... spanText) {
    try {
      if (spanText == null || spanText.length == 0) {
        return sstring;
      }

      if (spanText != null) {
        for (int i = 0; i < spanText.length; i++) {
          String spanStr = spanText[i];
          // Only the first occurrence is spanned, and a repeated entry spans the same range again.
          // A substring that is absent gives -1, which makes setSpan throw an
          // IndexOutOfBoundsException. The empty catch swallows it, and the remaining entries are
          // skipped.
          int startPosition = sstring.toString().indexOf(spanStr);
          int endPosition = startPosition + spanStr.length();
          sstring.setSpan(new CenteredSpan(), startPosition, endPosition,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
    catch (Throwable e) {

    }
    return sstring;
  }

  public static SpannableStringBuilder createCenteredSpans(String str, String... spanText) {
    SpannableStringBuilder sstring = new SpannableStringBuilder(str);
    setCenteredSpans(sstring, spanText);
    return sstring;
  }

  public static SpannableStringBuilder setColorSpans(SpannableStringBuilder sstring, int color,
    String... spanText) {
    try {
      if (spanText == null || spanText.length == 0) {
        return sstring;
      }
      if (spanText != null) {
        for (int i = 0; i < spanText.length; i++) {
          String spanStr = spanText[i];
          // The same first-occurrence rule applies here: each entry colors only its first match,
          // and a missing entry ends the loop silently.
          int startPosition = sstring.toString().indexOf(spanStr);
          int endPosition = startPosition + spanStr.length();
          sstring.setSpan(new ForegroundColorSpan(color), startPosition, endPosition,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
    catch (Throwable e) {

    }
    return sstring;
  }

  public static SpannableStringBuilder createColorSpans(String str, int color, String... spanText) {
    SpannableStringBuilder sstring = new SpannableStringBuilder(str);
    setColorSpans(sstring, color, spanText);
    return sstring;
  }

  public static SpannableStringBuilder setSizeSpans(SpannableStringBuilder sstring, int sizePx,
    String... spanText) {
    try {
      if (spanText == null || spanText.length == 0) {
        return sstring;
      }

      if (spanText != null) {
        for (int i = 0; i < spanText.length; i++) {
          String spanStr = spanText[i];
          // The same first-occurrence rule applies here. sizePx is an absolute pixel size, because
          // AbsoluteSizeSpan is built without the dip flag.
          int startPosition = sstring.toString().indexOf(spanStr);
          int endPosition = startPosition + spanStr.length();
          sstring.setSpan(new AbsoluteSizeSpan(sizePx), startPosition, endPosition,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
    catch (Throwable e) {

    }
    return sstring;
  }

  public static SpannableStringBuilder createSizeSpans(String str, int sizePx, String... spanText) {
    SpannableStringBuilder sstring = new SpannableStringBuilder(str);
    setSizeSpans(sstring, sizePx, spanText);
    return sstring;
  }

  /**
   * Returns "" instead of throwing when the resource id is missing or the format arguments do not
   * match the pattern.
   */
  public static String formatString(Context context, int resId, Object... formatArgs) {
    String str = "";
    try {
      str = context.getResources().getString(resId);
      str = String.format(str, formatArgs);
    }
    catch (Throwable e) {
      e.printStackTrace();
      str = "";
    }
    return str;
  }

  /**
   * Produces lowercase hex at two characters per digest byte, 32 characters for MD5. It returns ""
   * if the algorithm is unavailable.
   */
  public static String md5(byte[] bIn) {
    StringBuffer buf = new StringBuffer();
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.reset();
      md.update(bIn);
      byte[] message = md.digest();

      for (int i = 0; i < message.length; i++) {
        // A byte under 0x10 gives a single hex digit, so it is padded; for example, 0x0A becomes
        // "0a", which keeps the output at a fixed width.
        if (Integer.toHexString(0xFF & message[i]).length() == 1) {
          buf.append("0").append(Integer.toHexString(0xFF & message[i]));
        }
        else {
          buf.append(Integer.toHexString(0xFF & message[i]));
        }
      }
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return buf.toString();
  }
}
