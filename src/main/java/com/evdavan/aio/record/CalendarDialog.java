/*
 * Shows a bottom-anchored calendar dialog that marks each day in selectedDates and opens the
 * records for a marked day when it is tapped. The constructor takes the first and last timestamps
 * as the navigable range and then runs initViews before bindCalendar, because bindCalendar needs
 * the views and month names that initViews sets up; show() must be called afterwards to put the
 * dialog on screen. A tapped day is first looked up in the local database. If nothing is found
 * there, LoadSectionsTask fetches that day from the server, keeps only sections not already
 * stored, inserts them and then opens the same details screens.
 */
package com.evdavan.aio.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.haibin.calendarview.CalendarView;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.RecordsHistoryFragment;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.control.upgrade.UpgradeHelper;
import com.evdavan.model.SampleDbHelper;

import app.analytics.FirebaseUtil;
import app.context.IntentUtils;
import util.android.widget.ToastUtils2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own listener for day selection, month and year changes and button clicks, so all
 * user input returns to this instance.
 */
public class CalendarDialog implements CalendarView.OnCalendarSelectListener,
        CalendarView.OnYearChangeListener,
        CalendarView.OnMonthChangeListener,
        View.OnClickListener {
    /**
     * Set to null by the dismiss listener when a running load is cancelled.
     */
    public Activity activity;
    private AlertDialog dialog;
    private View dialogContent;
    private String[] monthNames;
    CalendarView calendarView;
    TextView yearMonthText;
    ImageView arrowRight;
    ImageView arrowLeft;

    /**
     * Lower bound of the calendar range with a 1-based month, taken from the first element of
     * selectedDates, so the list is expected in ascending order.
     */
    int minYear;
    int minMonth;
    int minDay;

    /**
     * Upper bound of the range with a 1-based month, taken from the last element of selectedDates;
     * the calendar opens on this day.
     */
    int maxYear;
    int maxMonth;
    int maxDay;

    /**
     * Timestamps in milliseconds; each one marks its day on the calendar.
     */
    List<Long> selectedDates;

    /**
     * Holds the latest fetch so that a second tap while it runs shows a toast instead of starting
     * another one.
     */
    private LoadSectionsTask loadTask;

    public CalendarDialog(Activity activity, List<Long> selectedDates) {
        this.activity = activity;
        this.selectedDates = selectedDates;

        final Calendar calendar = Calendar.getInstance();
        // With an empty list the Calendar keeps the current time, so both bounds become today and
        // no day is marked.
        if (!selectedDates.isEmpty()) {
            calendar.setTimeInMillis(selectedDates.get(0));
        }
        minYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based and the calendar view uses 1-based months, hence the +1; for
        // example MONTH 2 is stored as 3.
        minMonth = calendar.get(Calendar.MONTH) + 1;
        minDay = calendar.get(Calendar.DAY_OF_MONTH);

        if (!selectedDates.isEmpty()) {
            calendar.setTimeInMillis(selectedDates.get(selectedDates.size() - 1));
        }
        maxYear = calendar.get(Calendar.YEAR);
        maxMonth = calendar.get(Calendar.MONTH) + 1;
        maxDay = calendar.get(Calendar.DAY_OF_MONTH);

        initViews();

        bindCalendar();

        Log.e("devlog", "mMinYear / mMinMonth / mMinDay: " + minYear + " / " + minMonth + " / " + minDay);
        Log.e("devlog", "mMaxYear / mMaxMonth / mMaxDay: " + maxYear + " / " + maxMonth + " / " + maxDay);
    }

    /**
     * Builds the calendar view's day object with the given scheme colour and text; a day that
     * carries a scheme is what onCalendarSelect later accepts as tappable.
     */
    private com.haibin.calendarview.Calendar createDay(int y, int m, int d, int color, String desc) {
        com.haibin.calendarview.Calendar calendarDay = new com.haibin.calendarview.Calendar();
        calendarDay.setYear(y);
        calendarDay.setMonth(m);
        calendarDay.setDay(d);
        calendarDay.setSchemeColor(color);
        calendarDay.setScheme(desc);
        return calendarDay;
    }

    /**
     * A single section opens the detail screen for its end id. Several sections open
     * RecordActivity with the day's midnight time. The dialog is closed either way.
     */
    private void openDetails(boolean startSingleSectionDetails, long singleReferenceEndId, long millis) {
        Bundle bundle = new Bundle();
        if (startSingleSectionDetails) {
            bundle.putLong("extra_section_end_id", singleReferenceEndId);
            IntentUtils.startActivityWithExtras(activity.getApplicationContext(), VipRecordDetailsActivity.class, bundle);
        } else {
            bundle.putLong("extra_section_time", millis);
            IntentUtils.startActivityWithExtras(activity.getApplicationContext(), RecordActivity.class, bundle);
        }

        dismiss();

    }

    // calendar day selected
    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
        // Only real clicks on marked days of the visible month go on; taps on plain days or on
        // days spilling over from a neighbouring month are ignored.
        if (isClick && calendar.isCurrentMonth() && calendar.hasScheme()) {
            Calendar cal = Calendar.getInstance();

            cal.set(Calendar.YEAR, calendar.getYear());
            // Converts back to Calendar's 0-based month; for example month 3, day 5 becomes MONTH
            // 2, DATE 5 at 00:00:00.000 local time.
            cal.set(Calendar.MONTH, calendar.getMonth() - 1);
            cal.set(Calendar.DATE, calendar.getDay());

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            Log.e("devlog", "onCalendarSelect: " + cal.getTime().toString());

            // Asks for section digests from that midnight onward; the number returned decides
            // between the single-section screen and the list screen.
            List<SyncHelper.Digest> sectionModels = SampleDbHelper.getInstance(activity.getApplicationContext()).querySectionDigestsSince(cal.getTimeInMillis());

            if (sectionModels.isEmpty()) {
                // Start the loader if it's not started yet.
                if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    ToastUtils2.showResToast(activity.getApplicationContext(), R.string.records_loading, Toast.LENGTH_SHORT);
                } else {
                    // An AsyncTask can be executed only once, so every new fetch creates a fresh
                    // task for the chosen day.
                    loadTask = new LoadSectionsTask(activity.getApplicationContext(), cal.getTimeInMillis());
                    loadTask.execute();
                }
            } else {
                Log.e("devlog", "onCalendarSelect: sectionModels.size = " + sectionModels.size());
                openDetails(sectionModels.size() == 1, sectionModels.get(0).sectionEndId, cal.getTimeInMillis());
            }
            FirebaseUtil.logEvent(activity.getApplicationContext(), "Calendar_date_Click");
        }

    }

    // month changed: update the header and arrow icons
    @Override
    public void onMonthChange(int year, int month) {
        // monthNames is 0-based while month is 1-based, so month 3 reads monthNames[2].
        yearMonthText.setText(String.format("%s %d", monthNames[month-1], year));

        // At the upper bound the right arrow switches to its dark icon, and at the lower bound the
        // left arrow does; between the bounds both arrows use the light icon.
        if (year == maxYear && month == maxMonth) {
            arrowRight.setImageResource(R.drawable.ic_calendar_arrow_right_dark);
        } else {
            arrowRight.setImageResource(R.drawable.ic_calendar_arrow_right_light);
        }

        if (year == minYear && month == minMonth) {
            arrowLeft.setImageResource(R.drawable.ic_calendar_arrow_left_dark);
        } else {
            arrowLeft.setImageResource(R.drawable.ic_calendar_arrow_left_light);
        }
    }

    @Override
    public void onYearChange(int date) {

    }

    // selected day lies outside the valid range
    @Override
    public void onCalendarOutOfRange(com.haibin.calendarview.Calendar invalidCalendar) {
        Log.e("devlog", "onCalendarOutOfRange: "
                + String.format("%d %d", invalidCalendar.getYear(), invalidCalendar.getMonth()));

    }
    /**
     * Does nothing when the dialog was never built or is already hidden.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void bindCalendar() {
        calendarView.setOnYearChangeListener(this);
        calendarView.setOnMonthChangeListener(this);
        calendarView.setOnCalendarSelectListener(this);

        // set valid date
        calendarView.setRange(minYear, minMonth, minDay, maxYear, maxMonth, maxDay);

        // set current date
        calendarView.scrollToCalendar(maxYear, maxMonth, maxDay);

        // text view by default
        yearMonthText.setText(String.format("%s %d", monthNames[maxMonth-1], maxYear));

        final Calendar calendar = Calendar.getInstance();
        Map<String, com.haibin.calendarview.Calendar> map = new HashMap<>();

        if (selectedDates != null) {
            for (int i = 0; i< selectedDates.size(); i++) {
                calendar.setTimeInMillis(selectedDates.get(i));
                // Keys the map by the day object's string form, so several timestamps on the same
                // day collapse into one marked entry; two equal objects are built, one for the key
                // and one for the value.
                map.put(createDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0xffffd474, "record").toString(),
                        createDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0xffffd474, "record"));
            }
        }
        calendarView.setSchemeDate(map);
    }

    @SuppressLint("SetTextI18n")
    protected void initViews() {

        // The month names array must hold twelve entries in calendar order, because it is indexed
        // by month - 1.
        monthNames = activity.getApplication().getResources().getStringArray(R.array.month_string_array);

        dialogContent = activity.getLayoutInflater().inflate(R.layout.record_fragment_calendar, null);

        yearMonthText = dialogContent.findViewById(R.id.tv_date);

        arrowLeft = dialogContent.findViewById(R.id.iv_calendar_arrow_left);
        arrowRight = dialogContent.findViewById(R.id.iv_calendar_arrow_right);

        calendarView = dialogContent.findViewById(R.id.calendarView);

        dialogContent.findViewById(R.id.tv_close).setOnClickListener(this);
        dialogContent.findViewById(R.id.calendar_arrow_left).setOnClickListener(this);
        dialogContent.findViewById(R.id.calendar_arrow_right).setOnClickListener(this);

        // The dialog is created empty here; its content, size and position are set in show().
        dialog = new AlertDialog.Builder(activity).create();
    }

    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    public void show() {
        // Repeated calls while the dialog is visible do nothing, so the listener and window setup
        // are applied once for each showing.
        if (dialog != null && !dialog.isShowing()) {
            Log.e("devlog", "CalendarDialog show");

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Closing the dialog during a fetch cancels the task so it doesn't go on to
                    // open a screen, and drops the activity reference.
                    if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                        loadTask.cancel(true);
                        activity = null;
                    }
                }
            });

            dialog.show();

            final Window window = dialog.getWindow();

            window.setBackgroundDrawableResource(R.color.transparent);

            window.setGravity(Gravity.BOTTOM);

            // setup custom view to window.
            window.setContentView(dialogContent);

            window.getDecorView().setPadding(0, 0, 0, 0);

            final WindowManager.LayoutParams params = window.getAttributes();

            // Full width together with bottom gravity and a transparent background makes the
            // dialog sit as a sheet along the bottom edge.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(params);

            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_close:
                dismiss();
                FirebaseUtil.logEvent(activity.getApplicationContext(), "Calendar_btnClose");
                break;
            case R.id.calendar_arrow_left:
                // Scrolls one month with animation; the range set in bindCalendar stops it at the
                // bounds.
                calendarView.scrollToPre(true);
                break;
            case R.id.calendar_arrow_right:
                calendarView.scrollToNext(true);
                break;
            default:
                break;
        }

    }
    /**
     * Fetches a day's sections off the main thread, stores the new ones and reports the result on
     * the main thread. An inner class, so it can call openDetails and dismiss on the dialog.
     */
    private class LoadSectionsTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private long dateMillis;
        /**
         * Ids returned by the insert; non-null only when at least one section was new, and this is
         * what onPostExecute checks for success.
         */
        private List<Long> newSections;
        /**
         * True when the server returned sections but all of them were already stored; it separates
         * "nothing new" from a failed fetch in the analytics event.
         */
        private boolean alreadySynced;

        public LoadSectionsTask(Context context, long dateMillis) {
            Log.i("devlog", "LoadTask");
            this.context = context;
            this.dateMillis = dateMillis;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (context == null) {
                    return null;
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // A token saved by an earlier run is reused; a network request for one is made
                // only when no token is saved yet.
                String token = sp.getString("UpgradeHelper_token", null);

                if (token == null) {
                    String serverUrl = "https://sleep-api.example/basis/init";
                    token = UpgradeHelper.requestToken(context, serverUrl);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("UpgradeHelper_token", token).apply();
                }

                List<ContentValues> sections =  SyncHelper.loadSectionsForCalendar(context, token, dateMillis);

                Log.e("devlog", "loadSections: " + sections.size());

                // No sections on the server for that day: the calendar digest is published and
                // both flags stay at their defaults, so onPostExecute takes the failure path.
                if (sections == null || sections.isEmpty()) {
                    SyncHelper.publishCalendarDigest(context, token);
                    return null;
                }

                final List<SyncHelper.Digest> models = SampleDbHelper.getInstance(context).querySectionDigests();
                ContentValues v;

                SyncHelper.Digest model;
                // Removes from sections every server entry whose start and end dates both equal a
                // stored digest. The inner loop stops at the first match, so each digest removes
                // at most one entry. For example, 3 server sections of which 2 are stored leave 1
                // to insert.
                for (int i = models.size() - 1; i >= 0; i--) {
                    model = models.get(i);

                    for (int j = sections.size() - 1; j >= 0; j--) {
                        v = sections.get(j);

                        if (model.sectionStartDate == v.getAsLong("section_start_date").longValue() &&
                                model.sectionEndDate == v.getAsLong("section_end_date").longValue()) {
                            sections.remove(v);
                            break;
                        }
                    }
                }

                if (sections.isEmpty()) {
                    alreadySynced = true;

                    SyncHelper.publishCalendarDigest(context, token);
                } else {
                    // The returned ids drive onPostExecute, and the posted marker tells the
                    // history list that records changed.
                    this.newSections = SyncHelper.insertSections(context, sections);
                    EventBus.getDefault().post(new RecordsHistoryFragment.EmptyMarker());
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (newSections != null) {
                    EventBus.getDefault().post(new RecordFragment.RecordsChangedEvent());
                    // The first inserted id is used as the end id when exactly one section was
                    // new; otherwise the day's midnight opens the list screen.
                    openDetails(newSections.size() == 1, newSections.get(0), dateMillis);
                } else {
                    if (alreadySynced) {
                        FirebaseUtil.logEvent(context, "Calendar_report_none");
                    } else {
                        FirebaseUtil.logEvent(context, "Calendar_report_fail");
                    }
                    ToastUtils2.showResToast(context, R.string.records_load_failed, Toast.LENGTH_SHORT);
                    dismiss();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
