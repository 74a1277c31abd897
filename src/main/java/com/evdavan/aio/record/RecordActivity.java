/*
 * Shows one day's sleep-recording sections as a scrollable list. The day comes from the intent's
 * extra_section_time. onCreate sets up the RecyclerView and the date title, then onPostCreate
 * posts a message so the main-thread handler clears the list and reloads up to three sections from
 * the sample database. Every list change goes through messageHandler, which edits the shared
 * columns list through RecordAdapter and keeps the per-view-type counts in step. Tapping a row
 * opens a details screen. Tapping its settings icon leads to a RecordItemMenu delete confirmation,
 * which marks the section in the database, drops the row and reports the deletion to the server on
 * a worker thread.
 */
package com.evdavan.aio.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.App;
import com.evdavan.aio.RecordsHistoryFragment;
import com.evdavan.aio.SleepFragment;
import com.evdavan.aio.backup.BackupSyncTask;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.result.CirclePercentView;
import com.evdavan.aio.vip.BillingManager;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.control.ad.admob.InterstitialAdManager;
import com.evdavan.model.SampleDbHelper;
import com.evdavan.model.VolumeHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import app.activity.base.BaseActivity;
import app.activity.base.BaseViewHolder2;
import app.activity.base.EmptyPlaceholder;
import app.analytics.FirebaseUtil;
import app.common.ArithUtil;
import app.common.DialogUtil;
import app.common.NotificationUtils;
import app.context.PackageUtils;
import app.log.LogUtil;
import app.sleep.data.SleepRepositoryFactory;
import app.sleep.util.SleepTimeFormatter;
import app.threadpool.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import util.android.text.SpannableTextUtil;
import util.android.view.ScreenUtil;
import util.android.view.ViewClicks;
import util.android.widget.BarChartView;
import util.android.widget.ToastUtils2;
import util.net.londatiga.android.ActionItem;
import util.net.londatiga.android.QuickAction;

/**
 *
 * 记录详情页
 *
 */

public class RecordActivity extends BaseActivity {

    // ======================================== Fields ========================================
    RecordAdapter adapter;
    private Handler handler;
    /**
     * Day timestamp read from the extra_section_time intent extra, or -1 when the extra is absent.
     * It is set in initTitle during onCreate, before onPostCreate posts the first load, so
     * buildBarViews always queries with it already set.
     */
    private long sectionTime;
    /**
     * Result of the latest day query, replaced on every refreshModel; only its first three entries
     * are ever turned into rows.
     */
    private List<RecordFragment.RecordData> sections;
    /**
     * The most recent menu built by a settings tap, kept so that a touch anywhere on the list can
     * dismiss its popup.
     */
    private RecordItemMenu itemMenu;

    /**
     * Only updated through MSG_SHOW_BACKUP: it becomes unclickable once the backup is reported
     * complete.
     */
    private View backupView;
    private ImageView backupIcon;
    /**
     * Billing state, read once in initRecycler and refreshed by prefChangeListener when the
     * key_int_is_vip preference changes.
     */
    private boolean isVip;
    private RecyclerView recyclerView;

    private static final String TAG = "RecordActivity";

    /**
     * Backing list of the adapter, holding RecordData rows and AdItem entries.
     * RecordAdapter.getItems returns this same list object, so a RecordItemMenu built with
     * adapter.getItems() edits exactly what the list displays.
     */
    private List<EmptyPlaceholder> columns = new ArrayList<EmptyPlaceholder>();

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the activity, the
     * main thread. Every adapter mutation is serialised here and followed by notifyDataSetChanged.
     * Any Throwable is logged and swallowed, so a bad message, such as a wrong obj type, cannot
     * crash the screen.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message inputMessage){
            try {
                Log.i(TAG, "handleMessage, msg.what = " + inputMessage.what);
                if (inputMessage.what == MSG_ON_DATA_SOURCE_SET) {
                    // Full reload: clears the list and type counts, then rebuilds rows from the
                    // database for sectionTime.
                    refreshModel();
                } else if (inputMessage.what == MSG_RECYCLER_SCROLL_TO_TOP) {
                    recyclerView.scrollToPosition(0);
                } else if (inputMessage.what == MSG_HIDE_ALL_AD) {
                    // Items are removed from the end while the index stays above adCount + 6. For
                    // example, 12 items with one ad lose indices 11 down to 8, leaving 8 items.
                    // Each remove call also decrements the count of the removed item's type.
                    int adCount = adapter.getTypeCount(RecordAdapter.TYPE_AD);
                    for (int pos = adapter.getSize()-1; pos > adCount + 6; pos--) {
                        Log.i(TAG, "handleMessage, i = " + pos + ", adCount = " + adCount);
                        adapter.remove(pos);
                    }
                    adapter.notifyDataSetChanged();
                } else if (inputMessage.what == MSG_SHOW_AD) {
                    // Acts only when an ad occupies index 1, right after the first row; in any
                    // other layout the message does nothing.
                    if (adapter.getSize() >= 2 && adapter.getItem(1) instanceof RecordFragment.AdItem) {
                        adapter.remove(1);
                        adapter.notifyDataSetChanged();
                    }
                } else if (inputMessage.what == MSG_RECYCLER_CLEAR) {
                    LogUtil.logVerbose(TAG, "handleMessage, MSG_RECYCLER_CLEAR");
                    adapter.clearAll();
                    adapter.notifyDataSetChanged();
                } else if (inputMessage.what == MSG_RECYCLER_ADD) {
                    LogUtil.logVerbose(TAG, "handleMessage, MSG_RECYCLER_ADD");
                    // A non-negative arg1 inserts at that index and accepts either a RecordData or
                    // an AdItem. Otherwise the object is appended, and that path casts to
                    // RecordData, so any other object throws and is caught below.
                    if (inputMessage.arg1 > -1) {
                        if (inputMessage.obj instanceof RecordFragment.RecordData) {
                            adapter.insertItem(inputMessage.arg1, (RecordFragment.RecordData) inputMessage.obj);
                            adapter.notifyDataSetChanged();
                        } else if (inputMessage.obj instanceof RecordFragment.AdItem) {
                            adapter.insertItem(inputMessage.arg1, (RecordFragment.AdItem) inputMessage.obj);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        adapter.addSection((RecordFragment.RecordData) inputMessage.obj);
                        adapter.notifyDataSetChanged();
                    }
                    LogUtil.logVerbose(TAG, "handleMessage, MSG_RECYCLER_ADD size = " + adapter.getItems().size());
                } else if (inputMessage.what == MSG_RECYCLER_REMOVE) {
                    LogUtil.logVerbose(TAG, "handleMessage, MSG_RECYCLER_REMOVE");
                    // A non-negative arg1 removes by index and is ignored when out of range. A
                    // negative arg1 removes the AdItem passed in obj instead, matched by
                    // List.indexOf and remove.
                    if (inputMessage.arg1 >= 0) {
                        if (inputMessage.arg1 < adapter.getItems().size()) {
                            adapter.remove(inputMessage.arg1);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (inputMessage.obj != null) {
                        adapter.removeItem((RecordFragment.AdItem) inputMessage.obj);
                        adapter.notifyDataSetChanged();
                    }
                } else if (inputMessage.what == MSG_RECYCLER_NOTIFY) {
                    LogUtil.logVerbose(TAG, "handleMessage, MSG_RECYCLER_NOTIFY");
                    adapter.notifyDataSetChanged();
                } else if (inputMessage.what == MSG_SHOW_BACKUP) {
                    backupIcon.clearAnimation();
                    // a value of 0 marks the backup as complete
                    boolean backupComplete = 0 == (int) inputMessage.obj;
                    backupIcon.setImageResource(backupComplete ? R.drawable.main_activity_backup_complete : R.drawable.main_activity_backup);
                    if (backupComplete) {
                        // After completion the backup view stops taking taps; nothing in this
                        // class makes it clickable again.
                        backupView.setClickable(false);
                    }
                }

            } catch (Throwable e) {
                Log.e(TAG, "handleMessage, Throwable = " + e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Shared by each row's root view and its settings icon, both tagged in bindData with the
     * adapter position. The settings icon calls onItemClick directly, so the delete confirmation
     * appears without the popup menu ever being shown. Any other tagged view opens
     * VipRecordDetailsActivity for that section's end id, with request code 1030.
     */
    private ViewClicks.Consumer<View> itemSettingClickListener = new ViewClicks.Consumer<View>() {
        @Override
        public void accept(View v) {
            try {
                if (v.getTag() instanceof Integer) {
                    Integer position = (Integer) v.getTag();
                    Log.i(TAG, "mOnItemSettingClick, position = " + position);
                    if (v.getId() == R.id.setting_image) {
                        itemMenu = new RecordItemMenu(RecordActivity.this, adapter.getItems(), adapter, v, position);
                        itemMenu.onItemClick(null, 0, 0);
                    } else {
                        // The cast expects the tagged position to hold a RecordData; if it holds
                        // an AdItem, the ClassCastException is caught and printed.
                        RecordFragment.RecordData section = (RecordFragment.RecordData) adapter.getItems().get(position);
                        Intent intent;
                        intent = new Intent(getAppContext(), VipRecordDetailsActivity.class);
                        intent.putExtra("extra_section_end_id", section.sectionEndId);
                        startActivityForResult(intent, 1030);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /** 长按事件 **/
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long press unconsumed, so the icon's normal click
            // handling still runs.
            return false;
        }
    };

    /**
     * Registered in initRecycler and unregistered in onDestroy. Only the key_int_is_vip key is
     * handled: turning VIP posts MSG_SHOW_AD, which drops an ad at index 1, and losing VIP posts
     * MSG_HIDE_ALL_AD. A notify message follows either way. Going through messageHandler keeps the
     * adapter edits on its thread.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(BillingManager.TAG, "onSharedPreferenceChanged, key = " + key);
            if ("key_int_is_vip".equals(key)) {
                isVip = VipActivity.isBillingAvailable(getAppContext());
                if (isVip) {
                    messageHandler.obtainMessage(MSG_SHOW_AD).sendToTarget();
                } else {
                    messageHandler.obtainMessage(MSG_HIDE_ALL_AD).sendToTarget();
                }

                messageHandler.obtainMessage(MSG_RECYCLER_NOTIFY).sendToTarget();
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.record_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is set before super.onCreate runs.
        super.setTitle(getTitleResId());
        super.onCreate(savedInstanceState);

        // initRecycler needs the layout that super.onCreate sets up to find R.id.recycler.
        // initTitle then reads the day extra that the first load, posted later from onPostCreate,
        // depends on.
        initRecycler();
        initTitle();
    }

    @Override
    protected String getLogTag() {
        return "RecordActivity";
    }

    protected int getItemLayoutId() {
        // Row layout inflated by onCreateViewHolder for TYPE_ITEM; it is protected, so a subclass
        // can supply another layout.
        return R.layout.record_fragment_item;
    }

    protected int getTitleResId() {
        return R.string.record_details_activity_title;
    }

    /** 创建柱状图 **/
    private void buildBarViews() {
        // Only the first three sections of the day are used. Each one gets its bars and counts,
        // but only sections with a stored factor list get a row.
        sections = SampleDbHelper.getInstance(getAppContext()).querySectionsForDay(sectionTime);

        for (int i = 0; i < Math.min(sections.size(), 3); i++) {
            Log.i(TAG, "buildBarViews, SECTION ============================================================================");
            RecordFragment.RecordData section = sections.get(i);

            Log.i(TAG, "FAD::buildBarViews");
            // Runs for each of the first three sections, even one that then gets no row because
            // its factors are empty.
            RecordFragment.prepareRecord(getAppContext(), section);

            if (!TextUtils.isEmpty(section.factors)) {
                // The null check covers calls made before initRecycler has created the adapter; a
                // notify follows each added row.
                if (adapter != null) {
                    adapter.addSection(section);
                    adapter.notifyDataSetChanged();
                    Log.i(TAG, "buildBarViews, mColumns.size=" + columns.size());
                }
            }
        }
    }

    @SuppressLint({"StringFormatInvalid"})
    private String formatItemDate(long time) {
        // Fills the record_item_date template with the start time formatted by SleepFragment's
        // shared month-day formatter.
        return String.format(getAppContext().getResources().getString(R.string.record_item_date), SleepFragment.monthDayFormat.format(time));
    }

    /** 格式化时间 **/
    public static String formatClock(long time) {
        // Switches on the app-wide App.use24HourFormat flag between the 24-hour formatter and the
        // 12-hour AM/PM formatter, both static on SleepFragment.
        if (App.use24HourFormat) {
            return SleepFragment.hourMinuteFormat.format(time);
        }

        return SleepFragment.twelveHourAmPmFormat.format(time);
    }

    public static SpannableStringBuilder buildDbText(Context context, long value, int color) {
        String unit = " db";
        String text = value + unit;
        // Pixel size is density × 42 / 3, truncated by the int cast, so a density of 3 gives 42
        // px. The text, the size and the " db" unit go to SpannableTextUtil, and the same unit is
        // then coloured.
        int s_2 = (int) (ScreenUtil.getDensity(context) * 42 / 3);

        SpannableStringBuilder ssb_2 = SpannableTextUtil.sizeTextPx(text, s_2, unit);
        SpannableTextUtil.applyColorSpans(ssb_2, color, unit);

        return ssb_2;
    }

    /** 生成颜色文本 **/
    public static SpannableStringBuilder buildColoredText(Context context, String prefix, String suffix) {
        // The "" + prefix conversion turns a null prefix into the text "null" instead of throwing.
        // bindData passes the score with suffix "/10", so a score of 7 shows "7/10".
        String text = prefix + suffix;
        // density × 170 / 3 px, for example 170 px at density 3, much larger than the 42 / 3 used
        // for the unit texts.
        int s = (int) (ScreenUtil.getDensity(context) * 170 / 3);
        int color = context.getResources().getColor(R.color.white_transparent_80);
        SpannableStringBuilder ssb = SpannableTextUtil.sizeTextPx(text, s, "" + prefix);
        SpannableTextUtil.applyColorSpans(ssb, color, "" + prefix);

        return ssb;
    }

    public static SpannableStringBuilder buildMinuteText(Context context, long ms, int color) {
        // Text comes from NotificationUtils.formatHoursMinutes. Both the " min" and " h"
        // substrings are handed to the sizing and colour helpers, at density × 42 / 3 px.
        String text = NotificationUtils.formatHoursMinutes(ms);
        String min = " min";
        int s_2 = (int) (ScreenUtil.getDensity(context) * 42 / 3);
        SpannableStringBuilder ssb_2 = SpannableTextUtil.sizeTextPx(text, s_2, min, " h");
        SpannableTextUtil.applyColorSpans(ssb_2, color, min, " h");

        return ssb_2;
    }

    /**
     * Picks a status code and shows or hides the container. It returns 2 (abnormal) with no
     * samples, 1 (short nap) when the span is under one hour, 2 when any stage reaches 100 % of
     * the samples, and otherwise 3 with the container gone. Example: 90 minutes with light 40,
     * deep 20 and awake 10 of 70 samples gives 57/28/14 % and returns 3.
     */
    public static int initStatusView(RecordFragment.RecordData section, ViewGroup container, TextView gotoSettings) {
        int status;

        int totalCount = section.totalCount;
        // Returning early on a zero total keeps the percentage divisions below from dividing by
        // zero.
        if (totalCount == 0) {
            container.setVisibility(View.VISIBLE);
            gotoSettings.setText(R.string.record_fragment_status_abnormal);
            return 2;
        } else {
            long segTime = section.endTime - section.startTime;
            int awakeCount = section.awakeCount;
            int deepCount = section.deepCount;
            // Integer division truncates, so 99 of 100 gives 99; only a stage whose count equals
            // or exceeds the total reaches 100.
            long lightPercent = section.lightCount * 100 / totalCount;
            long deepPercent = deepCount * 100 / totalCount;
            long awakePercent = awakeCount * 100 / totalCount;
            Log.i(TAG, "initStatusView, duration/lightCount/deepCount/totalCount = " + segTime + "/" + section.lightCount +"/" + section.deepCount + "/" + section.totalCount);
            Log.i(TAG, "initStatusView, lightPercent = " + lightPercent);

            // 60 * 60 * 1000 is one hour in milliseconds. This check comes first, so a 30-minute
            // section that is all deep sleep returns 1, not 2.
            if (segTime < 60 * 60 * 1000) {
                container.setVisibility(View.VISIBLE);
                gotoSettings.setText(R.string.record_fragment_status_short_nap);

                status = 1;
            } else if (lightPercent >= 100 || deepPercent >= 100 || awakePercent >= 100) {
                container.setVisibility(View.VISIBLE);
                gotoSettings.setText(R.string.record_fragment_status_abnormal);

                status = 2;
            } else {
                container.setVisibility(View.GONE);
                status = 3;
            }
        }

        Log.i(TAG, "initStatusView, status = " + status);

        return status;
    }

    /** 更新列表 **/
    private void refreshModel(){
        // Recompute the data source models.
        LogUtil.logVerbose(TAG, "SCORE::FAD::refreshModel ===================== ");

        // Clearing the list and type counts first means a repeated MSG_ON_DATA_SOURCE_SET rebuilds
        // the rows instead of appending duplicates.
        adapter.clearAll();

        buildBarViews();
    }

    private RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected LinearLayoutManager createLayoutManager() {
        // Protected, so a subclass can supply a different vertical layout manager.
        return new WrapLinearLayoutManager(getAppContext(), RecyclerView.VERTICAL, false);
    }

    private void initRecycler() {
        VolumeHelper vh = new VolumeHelper(getAppContext());

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(createLayoutManager());
        // A transparent divider, record_fragment_divider thick, adds only vertical spacing between
        // rows.
        getRecyclerView().addItemDecoration(
                (new HorizontalDividerItemDecoration.Builder(getAppContext())
                        .color(android.graphics.Color.TRANSPARENT)
                        .sizeResId(R.dimen.record_fragment_divider))
                        .build());

        // Any touch on the list dismisses the last item menu's popup. Returning false lets
        // scrolling and clicks carry on normally.
        getRecyclerView().setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if (itemMenu != null) itemMenu.dismissPopup();
                return false;
            }
        });

        adapter = new RecordAdapter();

        getRecyclerView().setAdapter(adapter);

        // Read before the listener is registered; later changes arrive only through
        // prefChangeListener.
        isVip = VipActivity.isBillingAvailable(getAppContext());
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).registerOnSharedPreferenceChangeListener(prefChangeListener);


        FirebaseUtil.logEvent(getAppContext(), "Calendar_Multireport_Show");
    }

    @SuppressLint({"StringFormatInvalid"})
    private void initTitle() {
        if (getIntent() != null) {
            // Falls back to -1 when the extra is missing; that value is still formatted into the
            // title and later passed to querySectionsForDay.
            sectionTime = getIntent().getLongExtra("extra_section_time", -1);
            String dateText = String.format(getAppContext().getResources().getString(R.string.records_date), SleepFragment.monthDayFormat.format(sectionTime));
            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(dateText);
        }
    }

    // ======================================== Override methods ========================================

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        LogUtil.logVerbose(TAG, "SCORE::onPostCreate");
        // Posting instead of calling refreshModel defers the first load until the main thread's
        // queue reaches it, after the current creation work has finished.
        messageHandler.sendEmptyMessage(MSG_ON_DATA_SOURCE_SET);
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.logVerbose(TAG, "SCORE::onResume");
    }

    /**
     * Message codes for messageHandler; they only need to be distinct. The public ones can be sent
     * from other classes, and MSG_SHOW_AD is declared last with value 6.
     */
    private static final int MSG_ON_DATA_SOURCE_SET = 1;
    public static final int MSG_RECYCLER_SCROLL_TO_TOP = 2;

    public static final int MSG_HIDE_ALL_AD = 5;
    public static final int MSG_RECYCLER_CLEAR = 7;
    public static final int MSG_RECYCLER_ADD = 8;
    public static final int MSG_RECYCLER_REMOVE = 9;
    public static final int MSG_RECYCLER_NOTIFY = 10;
    public static final int MSG_SHOW_BACKUP = 11;
    private static final int MSG_SHOW_AD = 6;

    /**
     * List Adapter
     */
    public class RecordAdapter extends RecyclerView.Adapter {

        /**
         * Item count per view type. Every add and remove method updates it, so getTypeCount
         * matches the contents of columns; clearAll resets it.
         */
        HashMap<Integer, Integer> typeCounts = new HashMap<Integer, Integer>();

        private void clearAll() {
            // Counts and items are cleared together so the two never disagree after a reload.
            clearCounts();
            getItems().clear();
        }

        final List<EmptyPlaceholder> getItems() {
            return columns;
        }

        private int getTypeCount(int type) {
            return getCount(type);
        }

        private void clearCounts() {
            typeCounts.clear();
        }

        private int getCount(int type) {
            // A type that was never counted reads as 0, not null.
            if (typeCounts != null) {
                Integer count = (Integer) typeCounts.get(type);
                if (count != null) {
                    return count;
                }
            }
            return 0;
        }

        private void setCount(int type, int count) {
            typeCounts.put(type, count);
        }

        private int getSize() {
            return columns.size();
        }

        private void remove(int index) {
            // The type is read before the removal because getItemViewType inspects the item at
            // that index; reading it afterwards would count the next item instead.
            int type = getItemViewType(index);
            int count = getCount(type);
            setCount(type, count - 1);
            getItems().remove(index);
        }

        public void insertItem(int position, EmptyPlaceholder c) {
            getItems().add(position, c);

            // The item is added first so that getItemViewType sees it at position when choosing
            // which count to raise.
            int type = getItemViewType(position);
            int count = getCount(type);
            setCount(type, count + 1);
        }

        public void addSection(RecordFragment.RecordData json) {
            getItems().add(json);

            // indexOf returns the first equal element, which for distinct sections is the index
            // just appended.
            int type = getItemViewType(getItems().indexOf(json));
            int count = getCount(type);
            setCount(type, count + 1);
        }

        @Override
        public int getItemCount() {
            // An empty list reports one item, so the TYPE_EMPTY placeholder row appears;
            // getItemViewType answers TYPE_EMPTY for that same case.
            if (getItems().size() == 0) {
                return 1;
            }

            return getItems().size();
        }

        @Override
        public int getItemViewType(int position) {
            if (getItems().size() == 0) {
                return TYPE_EMPTY;
            }

            // Positions outside the list fall through to TYPE_ITEM; only AdItem entries give
            // TYPE_AD.
            if (position >= 0 && position < getItems().size()) {
                EmptyPlaceholder data = getItems().get(position);
                if (data instanceof RecordFragment.AdItem) {
                    return TYPE_AD;
                }
            }

            return TYPE_ITEM;
        }

        public EmptyPlaceholder getItem(int position) {
            return getItems().get(position);
        }

        public void removeItem(EmptyPlaceholder item) {
            // As in remove, the type is looked up and its count lowered while the item is still in
            // the list.
            int index = getItems().indexOf(item);

            int type = getItemViewType(index);
            int count = getCount(type);
            setCount(type, count - 1);

            getItems().remove(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only RecordViewHolder rows holding RecordData are bound; ad and empty holders get
            // nothing here. The item's monitor is held while binding, which excludes only other
            // code that also synchronizes on that item.
            if (holder instanceof RecordViewHolder) {
                EmptyPlaceholder c = getItems().get(position);
                synchronized (c) {
                    if (c instanceof RecordFragment.RecordData) {
                        if (holder instanceof RecordViewHolder) {
                            RecordFragment.RecordData section = (RecordFragment.RecordData) c;
                            RecordViewHolder h = (RecordViewHolder) holder;
                            h.bindData(section, position);
                        }
                    }
                }

            }
        }

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_AD = 1;
        private static final int TYPE_EMPTY = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_AD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adview_admob_result, null);
                return new AdViewHolder(view);
            } else if (viewType == TYPE_EMPTY) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.record_activity_empty, parent, false);
                // ViewHolder is abstract, so an empty anonymous subclass wraps the placeholder
                // view.
                return new RecyclerView.ViewHolder(view) {};
            }

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(getItemLayoutId(), parent, false);
            return new RecordViewHolder(view);
        }

        /**
         * Private, so only the enclosing activity creates the adapter.
         */
        private RecordAdapter() {
        }
    }

    private class AdViewHolder extends BaseViewHolder2 {

        private ImageView iconImage;
        private TextView titleText, descText;
        private ImageView contentImage;
        private View buttonContainer;
        private TextView buttonText, debugText;

        private AdViewHolder(View view) {
            super(view);

            // The cast requires the root of adview_admob_result to be a UnifiedNativeAdView; the
            // child views below are looked up but no ad content is bound to them in
            // onBindViewHolder.
            UnifiedNativeAdView adView = (UnifiedNativeAdView) view;

            iconImage = (ImageView) findViewById3(R.id.icon_image);
            titleText = (TextView) findViewById3(R.id.title_text);
            descText = (TextView) findViewById3(R.id.desc_text);

            contentImage = (ImageView) findViewById3(R.id.content_image);

            buttonContainer = findViewById3(R.id.btn_container);
            buttonText = (TextView) findViewById3(R.id.btn_text);
            debugText = (TextView) findViewById3(R.id.debug_text);

        }

    }


    /**
     * List item ViewHolder
     */
    private class RecordViewHolder extends BaseViewHolder2 {
        /**
         * Views are looked up once when the holder is created; bindData refills them each time the
         * holder is reused for a position.
         */
        View rootView;

        TextView dateText;
        TextView startText;
        TextView endText;
        TextView awakeDurationText;
        TextView lightDurationText;
        TextView deepDurationText;
        CirclePercentView awakeProgress;
        CirclePercentView lightProgress;
        CirclePercentView deepProgress;
        TextView firstText;
        TextView secondText;
        TextView thirdText;
        TextView forthText;
        TextView orderText;
        ViewGroup chartContainer;
        ViewGroup statusContainer;
        TextView statusText;
        BarChartView barChart;
        ImageView settingImage;
        TextView debugText;

        private void bindData(RecordFragment.RecordData section, int position) {
            // The position tag is how itemSettingClickListener finds the section; the root and
            // settings icon both carry it and share the same listener.
            rootView.setTag(position);
            ViewClicks.clicks(rootView).subscribe(itemSettingClickListener);

            // Shows the score as score/10 through buildColoredText.
            orderText.setText(buildColoredText(getAppContext(), "" + section.score, "/10"));
            barChart.setAppCode(section.appCode);
            barChart.updateModels(section.bars, false);

            dateText.setText(formatItemDate(section.startTime));
            startText.setText(formatClock(section.startTime));
            endText.setText(formatClock(section.endTime));
            // Math.abs keeps the duration positive even if endTime precedes startTime.
            long ms = Math.abs(section.endTime - section.startTime);
            int grayColor = getColorCompat(R.color.light_gray_color);

            firstText.setText(buildMinuteText(getAppContext(), ms, grayColor));
            secondText.setText(SleepTimeFormatter.buildDurationText(getAppContext(), section.startTime, R.color.light_gray_color, 14));
            thirdText.setText(SleepTimeFormatter.buildDurationText(getAppContext(), section.endTime, R.color.light_gray_color, 14));
            forthText.setText(buildDbText(getAppContext(), section.averageDb, grayColor));

            // Only when App.isDebug is set, the row shows ids, indices, times and a sample
            // percentage, which costs a database query per bind. Otherwise the text is cleared,
            // since recycled holders would still show old text.
            if (App.isDebug) {
                StringBuilder builder = new StringBuilder();
                builder.append(section.score).append("\n").append("[").append(section.sectionStartId).append(", ").append(section.sectionEndId).append(" ] ").append(section.startIndex).append(", ").append(section.endIndex).append("\n")
                        .append(SleepFragment.shortDateTimeFormat.format(section.startTime)).append("\n").append(SleepFragment.shortDateTimeFormat.format(section.endTime)).append("\n")
                    .append(section.getDebugInfo(getAppContext())).append("\n");
                SampleDbHelper db = SampleDbHelper.getInstance(getAppContext());
                String s = String.valueOf(db.querySectionSamplePercent(section.sectionStartId));
                builder.append(s);
                debugText.setText(builder);
            } else {
                debugText.setText("");
            }

            // Skipped when there are no samples, to avoid dividing by zero; the rings and texts
            // are then reset to zero.
            if (section.totalCount != 0) {
                // divide2 gives a fraction that is scaled to a percentage, for example 15 of 60
                // gives 25.
                float percent = (float) ArithUtil.divide2(section.awakeCount, section.totalCount) * 100;
                awakeProgress.setProgress(percent);
                // Each count is treated as one minute. Awake time subtracts one count, never going
                // below zero, so an awakeCount of 5 gives 240,000 ms (4 min). The 60000L literal
                // makes the multiplication run in long arithmetic.
                long awakeTimeMs = Math.max(section.awakeCount - 1, 0) * 60000L;
                awakeDurationText.setText(buildMinuteText(getAppContext(), awakeTimeMs, grayColor));

                percent = (float) ArithUtil.divide2(section.lightCount, section.totalCount) * 100;
                lightProgress.setProgress(percent);
                // Light and deep use their full count, so 30 counts give 1,800,000 ms (30 min),
                // unlike awake, which drops one count.
                ms = (section.lightCount) * 60000L;
                lightDurationText.setText(buildMinuteText(getAppContext(), ms, grayColor));

                percent = (float) ArithUtil.divide2(section.deepCount, section.totalCount) * 100;
                deepProgress.setProgress(percent);
                ms = (section.deepCount) * 60000L;
                deepDurationText.setText(buildMinuteText(getAppContext(), ms, grayColor));
            } else {
                awakeProgress.setProgress(0);
                awakeDurationText.setText(buildMinuteText(getAppContext(), 0L, grayColor));
                lightProgress.setProgress(0);
                lightDurationText.setText(buildMinuteText(getAppContext(), 0L, grayColor));
                deepProgress.setProgress(0);
                deepDurationText.setText(buildMinuteText(getAppContext(), 0L, grayColor));
            }

            // Tagged like the root so the shared listener can tell that a settings tap was on
            // R.id.setting_image.
            settingImage.setTag(position);
            ViewClicks.clicks(settingImage).subscribe(itemSettingClickListener);
            settingImage.setOnLongClickListener(longClickListener);

            // The returned status code is not used here; only the container visibility and text
            // matter for the row.
            initStatusView(section, statusContainer, statusText);
        }

        private RecordViewHolder(View rootView) {
            super(rootView);

            Log.i(TAG, "RecordHolder");
            this.rootView = rootView;

            settingImage = (ImageView) findViewById3(R.id.setting_image);

            orderText = (TextView) rootView.findViewById(R.id.order_text);
            barChart = (BarChartView) rootView.findViewById(R.id.bar_view);
            dateText = (TextView) rootView.findViewById(R.id.date_text);
            startText = (TextView) rootView.findViewById(R.id.start_text);
            endText = (TextView) rootView.findViewById(R.id.end_text);

            LinearLayout factorContainer = (LinearLayout) rootView.findViewById(R.id.factor_container);
            LinearLayout factorIconsContainer = (LinearLayout) rootView.findViewById(R.id.factor_icons_container);

            awakeProgress = (CirclePercentView) findViewById3(R.id.awake_progress);
            awakeDurationText = (TextView) findViewById3(R.id.awake_duration_tv);
            lightProgress = (CirclePercentView) findViewById3(R.id.light_progress);
            lightDurationText = (TextView) findViewById3(R.id.light_duration_tv);
            deepProgress = (CirclePercentView) findViewById3(R.id.deep_progress);
            deepDurationText = (TextView) findViewById3(R.id.deep_duration_tv);

            firstText = (TextView) rootView.findViewById(R.id.first_text);
            secondText = (TextView) rootView.findViewById(R.id.second_text);
            thirdText = (TextView) rootView.findViewById(R.id.third_text);
            forthText = (TextView) rootView.findViewById(R.id.forth_text);

            chartContainer = (ViewGroup) findViewById3(R.id.chart_container);

            statusContainer = (ViewGroup) findViewById3(R.id.status_container);
            statusText = (TextView) findViewById3(R.id.status_text);

            debugText = (TextView) findViewById3(R.id.debug_text);

        }
    }

    // ======================================== Inner classes ========================================

    /**
     * Item menu of a record list: this day list's or the Records tab's (RecordFragment).
     */
    public static class RecordItemMenu implements QuickAction.OnActionItemClickListener {

        /**
         * Captured when the menu is built and used unchanged at deletion, so it must still point
         * to the same section when the user confirms.
         */
        final int position;private final QuickAction quickAction;
        private final Activity activity;
        /**
         * The same list the adapter displays; the menu removes from it directly and then notifies
         * the adapter.
         */
        private final List<?> items;
        private final RecyclerView.Adapter<?> adapter;

        private Context getAppContext() {
            return activity.getApplicationContext();
        }


        /**
         * Safe to call whenever this menu exists, since the QuickAction is always created in the
         * constructor.
         */
        public void dismissPopup() {
            if (quickAction != null) {
                quickAction.dismiss();
            }
        }

        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            try {
                // While a backup sync is running, deletion is refused with a toast and no dialog
                // appears.
                if (BackupSyncTask.getInstance().isSyncing()) {
                    ToastUtils2.showResToast(getAppContext(), R.string.record_backing_up, Toast.LENGTH_SHORT);
                    return;
                }

                Log.i(TAG, "db::onItemClick, ");
                // The section is read before the dialog, so the confirm callback works on that
                // object even if the list changes meanwhile.
                RecordFragment.RecordData section = (RecordFragment.RecordData) items.get(position);

                DialogUtil.showDefaultDialog(activity, -1, R.string.record_fragment_delete_dlg_content,
                        R.string.record_fragment_delete_dlg_yes,
                        R.string.record_fragment_delete_dlg_no,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                try {
                                    SampleDbHelper db = SampleDbHelper.getInstance(getAppContext());

                                    // Both results must be true before anything else happens:
                                    // updateSectionMark stores mark -4 for the section's end id,
                                    // and isSampleSynced checks its start id. If either is false,
                                    // the row stays and no server call is made.
                                    boolean deleteSection = db.updateSectionMark(section.sectionEndId, -4);
                                    boolean deleteSample = SleepRepositoryFactory.getInstance().isSampleSynced(section.sectionStartId);

                                    Log.i(TAG, "db::onItemClick, deleteSection / deleteSample = " + deleteSection + " / " + deleteSample);
                                    if (deleteSection && deleteSample) {
                                        Log.i(TAG, "db::onItemClick, clearSectionMp3 = " + SleepRepositoryFactory.getInstance().hasMp3s(section.sectionStartId));
                                        // The bounds check guards against the list having shrunk
                                        // since the menu was built; the SectionDeletedEvent lets
                                        // other EventBus subscribers drop the same section.
                                        if (position < items.size()) {
                                            items.remove(position);
                                            adapter.notifyDataSetChanged();

                                            EventBus.getDefault().post(new RecordFragment.SectionDeletedEvent(section.sectionEndId));
                                        }

                                        // The network deletion goes through ThreadPoolUtil instead
                                        // of running on the UI thread that handled the dialog
                                        // button.
                                        ThreadPoolUtil.executeSingleThread("http://api.example/basis/delete_sections", new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs on a worker thread. The server result goes
                                                // to the deleted column as SyncHelper keeps it: 1
                                                // once confirmed, 0 to send again at the next sync.
                                                // A failure also shows a toast on the UI thread.
                                                if (getAppContext() == null) {
                                                    return;
                                                }

                                                // A one-element Digest list identifies the section
                                                // by end id, start and end times, and the app
                                                // version code.
                                                ArrayList<SyncHelper.Digest> ids = new ArrayList<SyncHelper.Digest>();
                                                SyncHelper.Digest d = new SyncHelper.Digest();
                                                d.sectionEndId = section.sectionEndId;
                                                d.sectionStartDate = section.startTime;
                                                d.sectionEndDate = section.endTime;
                                                d.appVersionCode = PackageUtils.getVersionCode(getAppContext());
                                                ids.add(d);
                                                boolean success = SyncHelper.deleteSections(getAppContext(),
                                                        ids,
                                                        0);
                                                // Posted whether or not the server call succeeded.
                                                EventBus.getDefault().post(new RecordsHistoryFragment.EmptyMarker());
                                                int mark = success ? 1 : 0;
                                                SleepRepositoryFactory.getInstance().updateSectionScore(d.sectionEndId, mark);
                                                if (mark == 0) {
                                                    if (activity != null) {
                                                        // Toast must be shown from the UI thread, so the
                                                        // failure message is posted there.
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    Toast.makeText(getAppContext(), activity.getString(R.string.sync_no_server), Toast.LENGTH_LONG).show();
                                                                } catch (Throwable e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                            }
                                        });
                                    }
                                    Log.i(TAG, "db::onItemClick, position = " + position + ", sectionStartId, sectionEndId = " + section.sectionStartId + ", " + section.sectionEndId);
                                } catch (Throwable e) {
                                    Log.d(TAG, "IOU::onItemClick, Throwable = " + e);
                                    e.printStackTrace();
                                }
                            }

                        });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a QuickAction with a single delete item and this object as listener; the popup is
         * not shown here.
         */
        RecordItemMenu(Activity activity, List<?> items, RecyclerView.Adapter<?> adapter, View anchor, final int position) {
            this.position = position;
            this.activity = activity;
            this.items = items;
            this.adapter = adapter;

            quickAction = new QuickAction(activity, 1);
            String delText = activity.getString(R.string.record_fragment_drop_nemu_del);
            quickAction.addActionItem((new ActionItem(0, delText, null)), false);
            quickAction.setOnActionItemClickListener(this);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        Log.i(TAG, "onActivityResult, request / result = " + request + " / " + result);

        // For request 1002 with RESULT_OK, one MSG_RECYCLER_REMOVE with arg1 = 1 is posted per
        // AdItem found. Each message removes whatever sits at index 1 when it is handled, after
        // earlier messages have run.
        if (request == 1002 && result == Activity.RESULT_OK) {
            for (int i = 0; columns != null && i < columns.size(); i++) {
                EmptyPlaceholder n = columns.get(i);
                if (n instanceof RecordFragment.AdItem) {
                    Message message = messageHandler.obtainMessage(MSG_RECYCLER_REMOVE);
                    message.arg1 = 1;
                    message.sendToTarget();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener on the shared InterstitialAdManager instance stops it from calling
        // back into this activity while paused or after it is destroyed.
        InterstitialAdManager.getInstance().adListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops pending messages so that no adapter or view update runs after destruction.
        messageHandler.removeCallbacksAndMessages(null);
        InterstitialAdManager.getInstance().adListener = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (backupIcon != null) {
            backupIcon.clearAnimation();
        }

        // Pairs with the registration in initRecycler so the preference store no longer calls this
        // activity.
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }
}
