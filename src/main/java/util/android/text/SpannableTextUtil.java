/*
 * Styles keywords inside text by attaching spans to a SpannableStringBuilder: either a foreground
 * color or an absolute text size in dp or px. The apply methods change and return the builder they
 * receive; the other three build one from a string first and pass it through.
 */
package util.android.text;

import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

/**
 * 功能：设置spannable
 */
public class SpannableTextUtil {
	
	public static SpannableStringBuilder applyColorSpans(SpannableStringBuilder sb, int color, String... texts)
	{
		try {
			if(texts != null && texts.length > 0){
				for(int i=0;i<texts.length;i++){
					String keyword = texts[i];
					// Only the first occurrence is styled. A missing or null keyword makes setSpan
					// or indexOf throw, and the catch ends the loop, so later keywords stay plain:
					// for "abc" with keywords "x" and "b", "b" is not colored.
					int start = sb.toString().indexOf(keyword);
					int end = start + keyword.length();
					sb.setSpan(new ForegroundColorSpan(color), start, end,
			                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}	
		} catch (Throwable e) {
		}
		return sb;
	}
	
	public static SpannableStringBuilder colorText(String value, int color, String... texts) {
		SpannableStringBuilder sb = new SpannableStringBuilder( value );
		applyColorSpans(sb,color,texts);
		return sb;
	}
	
	public static SpannableStringBuilder applySizeSpans(SpannableStringBuilder sb, int value, boolean dip, String... texts)
	{
		try {
			if(texts != null && texts.length > 0){
				for(int i=0;i<texts.length;i++){
					String keyword = texts[i];
					int start = sb.toString().indexOf(keyword);
					int end = start + keyword.length();
					// dip true sizes in density-independent pixels; false sizes in raw pixels.
					sb.setSpan(dip?(new AbsoluteSizeSpan(value,true)):(new AbsoluteSizeSpan(value)), start, end,
			                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}	
		} catch (Throwable e) {
		}
		return sb;
	}
	
	public static SpannableStringBuilder sizeTextSpans(String value, int size, boolean dip, String... texts) {
		SpannableStringBuilder sb = new SpannableStringBuilder( value );
		applySizeSpans(sb,size,dip,texts);
		return sb;
	}
	
	public static SpannableStringBuilder sizeTextPx(String value, int size, String... texts) {
		SpannableStringBuilder sb = new SpannableStringBuilder( value );
		applySizeSpans(sb,size,false,texts);
		return sb;
	}

}
