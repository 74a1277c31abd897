/*
 * Converts the stored weekly repeat mask into day numbers and computes the next alarm moment from
 * them. The mask is an int in the default shared preferences: bit 0 is day 1 (Monday) and bit 6 is
 * day 7 (Sunday). weekMarkFromIndex builds masks and saveWeekMarks stores them. calculateFuture
 * takes the hour and minute of the stored alarm time, and calculateFutureTime finds the next
 * matching day from today. The notification helpers let AlarmForegroundService cancel its entry.
 */
package com.evdavan.control.alarm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.alarm.AlarmTimeStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmHelper {

    /**
     * Left-pads the binary form with zeros to seven characters, so 5 gives "0000101"; values above
     * 127 stay longer than seven characters and are not cut.
     */
    public static String toBinaryString7(int origin) {
        return String.format("%7s", Integer.toBinaryString(origin)).replace(' ', '0');
    }

    /**
     * Reads the padded string from its right end, so character i maps to day 7 - i and the list
     * comes out in ascending order. Example: 0b11111 (31) pads to "0011111" and yields days 1 to
     * 5. A mask above 127 or a negative one gives a string longer than seven characters and so an
     * empty list, as does 0.
     */
    public static ArrayList<Integer> weekMarksToDays(int weekDays) {
        ArrayList<Integer> days = new ArrayList<>();
        String binaryString = String.format("%7s", Integer.toBinaryString(weekDays)).replace(' ', '0');
        System.out.println("binaryString = " + binaryString);
        if (binaryString.length() == 7) {
            // 1111111 0 1 2 3 4 5 6
            for (int i = binaryString.length() - 1; i >= 0; i--) {
                boolean check = binaryString.charAt(i) == '1';
                System.out.println(i + " = " + check);
                if (check) {
                    days.add(7 - i);
                }
            }
        }
        return days;
    }

    public static long calculateFuture(Context context) {
        long alarmTime = AlarmTimeStore.loadTimeMillis(context);
        Log.i("AlarmHelper", "ALARM::KEY::calculateFuture, alarmTime = " + alarmTime + ", " + SleepFragment.shortDateMinuteFormat.format(alarmTime));
        Calendar alarmC = Calendar.getInstance();
        alarmC.setTimeInMillis(alarmTime);
        int hour = alarmC.get(Calendar.HOUR_OF_DAY);
        int minute = alarmC.get(Calendar.MINUTE);
        Log.i("AlarmHelper", "ALARM::calculateFuture, hour:minute = " + hour + ":" + minute);
        return calculateFutureTime(context, hour, minute);
    }

    public static long calculateFutureTime(Context context, long hour, long minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);

        calendar = Calendar.getInstance();

        // day of week as 1 (Monday) .. 7 (Sunday)
        int today = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar numbers Sunday as 1, so subtracting one leaves 0 for Sunday, which is moved to
        // 7.
        if (today == 0) {
            today = 7;
        }
        System.out.println("ALARM::calculateFuture, today = " + today);

        Calendar today_time = Calendar.getInstance();
        // Midnight of today in the default time zone; the hour and minute are then added as
        // milliseconds in long arithmetic, since both parameters are long.
        today_time.set(today_time.get(Calendar.YEAR), today_time.get(Calendar.MONTH), today_time.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long futureTime = today_time.getTimeInMillis();
        long currTime = System.currentTimeMillis();
        futureTime += (hour * 3600 * 1000 + minute * 60 * 1000);
        System.out.println("ALARM::calculateFuture, future = " + SleepFragment.shortDateMinuteFormat.format(futureTime));

        List<Integer> weeks = getWeekDays(context);
        Log.i("AlarmHelper", "ALARM::calculateFuture, weeks = " + weeks);
        if (weeks.size() > 0) {
            // next_index counts the repeat days on or before today. Because the list is ascending,
            // that count is the index of the first later day; past the end, the choice wraps to
            // the first day of the next week.
            int next_index = 0;
            for (int i = 0; i < weeks.size(); i++) {
                if (today >= weeks.get(i)) {
                    next_index += 1;
                }
            }
            System.out.println("ALARM::calculateFuture, next_index = " + next_index);
            int next_day;
            if (next_index <= weeks.size() - 1) {
                next_day = weeks.get(next_index);
            } else {
                next_day = weeks.get(0);
            }
            // Today itself wins when it is a repeat day and its alarm time is still ahead.
            if (weeks.contains(today) && futureTime > currTime) {
                next_day = weeks.get(weeks.indexOf(today));
            }
            System.out.println("ALARM::calculateFuture, nextDay = " + next_day);
            // Example: days 1..5, today 5 (Friday), alarm at 07:00 and now 09:00. next_index is 5,
            // past the end, so next_day is 1; deltaDay = 1 - 5 = -4, and adding 7 gives 3, which
            // is Monday at 07:00.
            int deltaDay = next_day - today;
            // A zero delta with the time already passed happens only when the wrap lands back on
            // today, for example days [3] on day 3 after the alarm time, and it moves a full week
            // ahead.
            if (deltaDay < 0) {
                deltaDay += 7;
            } else if (deltaDay == 0 && futureTime < currTime) {
                // schedule in a week
                deltaDay = 7;
            }
            System.out.println("ALARM::calculateFuture, deltaDay = " + deltaDay);
            calendar.setTimeInMillis(futureTime);
            // Adding calendar days rather than fixed milliseconds keeps the same local hour across
            // daylight saving changes.
            calendar.add(Calendar.DAY_OF_MONTH, deltaDay);
            futureTime = calendar.getTimeInMillis();
        } else {
            // Without repeat days the alarm is one-shot: today's time if it is still ahead,
            // otherwise the same time tomorrow, 86,400,000 ms later, which fits in an int.
            if (futureTime < System.currentTimeMillis()) {
                futureTime += 24 * 3600 * 1000;
            }
        }

        return futureTime;
    }


    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void cancelNotification(Context context, String tag, int id) {
        NotificationManager nm = getNotificationManager(context);
        if (null != nm) {
            nm.cancel(tag, id);
        }
    }

    public static int getWeekMarks(Context context) {
        // With no saved value, the mask 0b11111 selects days 1 to 5.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_int_week_marks", 0b11111);
    }

    public static List<Integer> getWeekDays(Context context) {
        return weekMarksToDays(getWeekMarks(context));
    }

    /**
     * Index 1 to 7 gives a mask with only bit index - 1 set, which decodes to day index. Index 8
     * gives all seven days. Index 0 and any other value give 0, which decodes to an empty day list
     * and so a one-shot alarm.
     */
    public static int weekMarkFromIndex(int index) {
        if (index == 0) {
            return Integer.valueOf("0000000", 2);
        } else if (index == 1) {
            return Integer.valueOf("0000001", 2);
        } else if (index == 2) {
            return Integer.valueOf("0000010", 2);
        } else if (index == 3) {
            return Integer.valueOf("0000100", 2);
        } else if (index == 4) {
            return Integer.valueOf("0001000", 2);
        } else if (index == 5) {
            return Integer.valueOf("0010000", 2);
        } else if (index == 6) {
            return Integer.valueOf("0100000", 2);
        } else if (index == 7) {
            return Integer.valueOf("1000000", 2);
        } else if (index == 8) {
            return Integer.valueOf("1111111", 2);
        }
        return 0;
    }

    public static void saveWeekMarks(Context context, int weekMarks) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a following getWeekMarks sees the new mask.
        preferences.edit().putInt("key_int_week_marks", weekMarks).apply();
    }
}
