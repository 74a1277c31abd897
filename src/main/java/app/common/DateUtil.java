/*
 * Date helpers built on SimpleDateFormat and Calendar in the default locale and time zone. They
 * cover pattern formatting and parsing, day and month arithmetic, truncation to a day or a minute,
 * and localized repeat-day names. The normalize methods chain format2 and parseDate, so an instant
 * keeps only the fields its pattern prints.
 */
package app.common;

import android.content.Context;

import com.garsatix.snore.insomnia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static String DATE_PATTERN = "yyyy-MM-dd";
    public static String MONTH_PATTERN = "yyyy-M";

    /**
     * Written by every format2 call with a new formatter; nothing in this class reads it back.
     */
    private static SimpleDateFormat cachedFormatter;

    public static String format2(Date date, String dateString) {
        cachedFormatter = new SimpleDateFormat(dateString);
        return cachedFormatter.format(date);
    }

    public static long parseMillis(String strDate, String pattern) {
        // Returned as -1 when parsing fails, after the stack trace is printed.
        long milliseconds = -1;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = sdf.parse(strDate);
            milliseconds = date.getTime();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return milliseconds;
    }

    public static int getDayOfMonth(long timeInMillis) {
        int d;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        d = calendar.get(Calendar.DAY_OF_MONTH);
        return d;
    }

    /**
     * Get the month count between start timeInMillis and end timeInMillis.
     * */
    public static int monthsBetween(long startTimeInMillis, long endTimeInMillis) {
        int months;

        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTimeInMillis);
        endDate.setTimeInMillis(endTimeInMillis);

        // Within one year only the month fields count, so March and July give 4; the day of month
        // is ignored.
        if (startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)) {
            return Math.abs(startDate.get(Calendar.MONTH) - endDate.get(Calendar.MONTH));
        }

        // Across years, this adds the months left after the start month, the months up to and
        // including the end month, and 12 per full year between. A November start and a February
        // end in the next year give 1 + 2 + 0 = 3.
        int firstYearLeftMonths = 12 - (startDate.get(Calendar.MONTH) + 1);
        int lastYearLeftMonths = endDate.get(Calendar.MONTH) + 1;
        months = firstYearLeftMonths + lastYearLeftMonths;

        int diffYear = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
        months += 12 * Math.abs(diffYear - 1);

        return months;
    }

    public static String[] getRepeatDayNames(Context context) {
        // Seven names in resource order, from alarm_repeat_day_1 at index 0 to alarm_repeat_day_7
        // at index 6.
        return new String[]{
                context.getResources().getString(R.string.alarm_repeat_day_1),
                context.getResources().getString(R.string.alarm_repeat_day_2),
                context.getResources().getString(R.string.alarm_repeat_day_3),
                context.getResources().getString(R.string.alarm_repeat_day_4),
                context.getResources().getString(R.string.alarm_repeat_day_5),
                context.getResources().getString(R.string.alarm_repeat_day_6),
                context.getResources().getString(R.string.alarm_repeat_day_7)
        };
    }

    /**
     * Returns local midnight at the start of the day containing millis, in the default time zone.
     */
    public static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long truncateToMinute(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static Date normalizeDate(long millis, String pattern) {
        // With MONTH_PATTERN the text keeps only the year and month, so any instant maps to
        // midnight on the first day of its month.
        return parseDate(format2(new Date(millis), pattern), pattern);
    }

    public static String normalizeString(long millis, String pattern) {
        return format2(normalizeDate(millis, pattern), pattern);
    }

    public static Date parseDate(String strDate, String pattern) {
        // Stays null when the text does not match the pattern.
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            date = sdf.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

}
