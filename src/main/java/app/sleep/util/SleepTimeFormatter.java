/*
 * Turns a millisecond timestamp into clock text. In 24-hour mode the result is a plain hour-minute
 * string. Otherwise it is a 12-hour time followed by a space and the am/pm marker, and only that
 * marker section is resized (sp converted to px) and recolored from a color resource.
 */
package app.sleep.util;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.garsatix.snore.common.utils.ResUtils;
import com.evdavan.aio.App;
import com.evdavan.aio.SleepFragment;

import util.android.text.SpannableTextUtil;

public class SleepTimeFormatter {

    public static SpannableStringBuilder buildDurationText(Context context, long realEndTime, int amPmColor, int amPmSizeSp) {
        // In 24-hour mode amPmColor and amPmSizeSp are not used.
        if (App.use24HourFormat) {
            return new SpannableStringBuilder(SleepFragment.hourMinuteFormat.format(realEndTime));
        }

        SpannableStringBuilder builder =
                new SpannableStringBuilder(SleepFragment.twelveHourFormat.format(realEndTime));
        // The leading space is part of the section text given to both span helpers.
        String amPmSection = " " + SleepFragment.amPmFormat.format(realEndTime);
        builder.append(amPmSection);
        SpannableTextUtil.applySizeSpans(
                builder,
                ResUtils.sp2px(context, amPmSizeSp),
                false,
                amPmSection
        );
        SpannableTextUtil.applyColorSpans(
                builder,
                ResUtils.getColor(context, amPmColor),
                amPmSection
        );
        return builder;
    }
}
