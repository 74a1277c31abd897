/*
 * Backs a menu screen of item rows. Each row's clicks go to onMoreItemClick, which matches the
 * view by reference, then opens an activity, a URL, an email or a dialog and logs an analytics
 * event. The VIP row's visibility is set when the view is created and kept current by a preference
 * listener. initContentView registers that listener and onDestroyView unregisters it, so the two
 * must stay paired. Static helpers build the feedback email from device details and a summary of
 * up to 14 stored records; when App.isDebug is set, a copy of the sample database is attached.
 */
package com.evdavan.aio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.record.RecordFragment;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.MainMenuVipActivity;
import com.evdavan.aio.vip.RatingDialog;
import com.evdavan.aio.vip.VipActivity;
import com.evdavan.aio.vip.VipHalfActivity;
import com.evdavan.model.SampleDbHelper;

import app.sleep.util.VipNavigator;
import app.common.PrefsUtils;
import app.analytics.FirebaseUtil;
import app.util.device.id.AidUtil;
import app.log.LogUtil;
import app.fragment.base.BaseFragment;
import app.context.IntentUtils;
import app.context.LocaleUtils;
import app.context.PackageUtils;
import app.file.FileUtil;

import java.util.List;

import util.android.view.ViewClicks;
import util.android.view.ScreenUtil;

public class MoreFragment extends BaseFragment {

    /**
     * Row views that onMoreItemClick compares against by reference; they are assigned in
     * initContentView and stay null before it runs.
     */
    private View alarmSettingContainer;
    private View soundScapeContainer;
    private View feedbackContainer;
    private View remindContainer;
    private View faqContainer;
    private View aboutContainer;
    private View translateContainer;
    private View vipContainer;
    private View ratingContainer;

    /**
     * One consumer is shared by every row subscription, so adding a row only needs its own branch
     * in onMoreItemClick.
     */
    private ViewClicks.Consumer<View> viewClickListener = v -> onMoreItemClick(v);

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly; a listener
     * created inline at registration could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("key_int_is_vip".equals(key)) {
                // Visibility is recomputed from VipActivity.isBillingAvailable rather than from
                // the changed value; the row shows only while that returns false, the same rule
                // initContentView applies.
                ScreenUtil.setVisible(vipContainer, !VipActivity.isBillingAvailable(getContext()));
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.more_fragment;
    }

    @Override
    protected void initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StatusBarUtils.setStatusMargin(findView(R.id.title_bar));

        alarmSettingContainer = findView(R.id.alarm_setting_container);
        alarmSettingContainer.setVisibility(View.VISIBLE);
        ViewClicks.clicks(alarmSettingContainer).subscribe(viewClickListener);

        soundScapeContainer = findView(R.id.sound_scape_container);
        // The soundscape row is hidden but still subscribed, so its click branch becomes reachable
        // if the row is made visible later.
        soundScapeContainer.setVisibility(View.GONE);
        ViewClicks.clicks(soundScapeContainer).subscribe(viewClickListener);

        feedbackContainer = findView(R.id.feedback_container);
        ViewClicks.clicks(feedbackContainer).subscribe(viewClickListener);

        remindContainer = findView(R.id.remind_container);
        ViewClicks.clicks(remindContainer).subscribe(viewClickListener);

        faqContainer = findView(R.id.faq_container);
        ViewClicks.clicks(faqContainer).subscribe(viewClickListener);

        aboutContainer = findView(R.id.about_container);
        ViewClicks.clicks(aboutContainer).subscribe(viewClickListener);

        translateContainer = findView(R.id.translate_container);
        ViewClicks.clicks(translateContainer).subscribe(viewClickListener);

        vipContainer = findView(R.id.vip_container);
        ViewClicks.clicks(vipContainer).subscribe(viewClickListener);
        // Applied once here because the preference listener only reacts to later changes of the
        // key.
        ScreenUtil.setVisible(vipContainer, !VipActivity.isBillingAvailable(getContext()));

        ratingContainer = findView(R.id.rating_container);
        ViewClicks.clicks(ratingContainer).subscribe(viewClickListener);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// onDestroyView unregisters this same instance, so recreating the view does not stack
		// listeners.
		prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    private void onMoreItemClick(View view) throws Exception {
        if (view == alarmSettingContainer) {
            IntentUtils.startActivityForResult(getActivity(), AlarmSettingActivity.class, 2);
            FirebaseUtil.logEvent(getContext(), "More_Alarm");
        } else if (view == feedbackContainer) {
        	handleFeedbackClick(getContext());
        } else if (view == soundScapeContainer) {
            VipNavigator.openHomeTab(getActivity());
            FirebaseUtil.logEvent(getContext(), "v1_more_music");
            FirebaseUtil.logEvent(getContext(), "More_SoundScape");
        } else if (view == remindContainer) {
            Intent intent = new Intent(getContext(), RemindSettingActivity.class);
            // A negative request code means no result is delivered, so this acts as a plain start
            // in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivityForResult(intent, -1);
            FirebaseUtil.logEvent(getContext(), "More_SleepReminder");
        } else if (view == faqContainer) {
            IntentUtils.openUrl(getContext(), getResourceString(getContext(), R.string.http_sleep_emobistudio_com_faq));
            FirebaseUtil.logEvent(getContext(), "More_FAQ");
        } else if (view == aboutContainer) {
            IntentUtils.startActivity(getContext(), AboutActivity.class);
            FirebaseUtil.logEvent(getContext(), "More_About");
        } else if (view == translateContainer) {
            IntentUtils.sendEmail(getContext(), getResourceString(getContext(), R.string.more_feedback_email_address),
                    getResourceString(getContext(), R.string.more_translate_email_title),
                    getResourceString(getContext(), R.string.more_translate_email_content));
            FirebaseUtil.logEvent(getContext(), "More_Translate");
        } else if (view == vipContainer) {
            // MainActivity.showVipTypeDialog is tried first. Only when it returns false does this
            // open VipHalfActivity (if isNeedShow allows) or else MainMenuVipActivity, both with
            // the same source extras; the event is logged in every case.
            if (!MainActivity.showVipTypeDialog(getActivity())) {
                if (VipHalfActivity.isNeedShow(getContext())) {
                    Intent intent = new Intent(getContext(), VipHalfActivity.class);
                    intent.putExtra("page_from", "pro_suc_more");
                    intent.putExtra("purchase_from", "pro_suc_more");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), MainMenuVipActivity.class);
                    intent.putExtra("page_from", "pro_suc_more");
                    intent.putExtra("purchase_from", "pro_suc_more");
                    startActivity(intent);
                }
            }
            FirebaseUtil.logEvent(getContext(), "More_Vip");
        } else if (view == ratingContainer) {
            new RatingDialog().showDialog(getFragmentManager());
            // The click event and the page-show event are both logged for the same click.
            FirebaseUtil.logEvent(getContext(), "more_rate_click");
            FirebaseUtil.logEvent(getContext(), "more_rate_pgshow");
        }
    }

	@Override
	public void onFirstUserVisible() {
		super.onFirstUserVisible();
		Log.i("MoreFragment", "onUserFirstVisible");
	}
	
    @Override
    public void onUserVisible(boolean isCreate) {
    	super.onUserVisible(isCreate);
    	
        // More_Show is logged only when isCreate is true, not on every visibility change.
        if (isCreate) {
        	FirebaseUtil.logEvent(getContext(), "More_Show");
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Removes the listener registered in initContentView; without this it keeps firing against
		// this fragment's detached views.
		prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
	
	public static String getResourceString(Context context, int resId) {
		return context.getResources().getString(resId);
	}
	
	/**
	 * Static so it works with any Context. A null context skips everything after the verbose log,
	 * including the analytics event. When App.isDebug is false, the email carries only the text
	 * report. Otherwise the database is copied first and the email is sent only if the copy
	 * succeeds, while the event is still logged either way.
	 */
	public static void handleFeedbackClick(Context context) {
		LogUtil.logVerbose("MoreFragment", "handleFeedbackClick, ");
		
		Context ctx = context;
		if (ctx != null) {
			if (!App.isDebug) {
				IntentUtils.sendEmail(ctx, getResourceString(ctx, R.string.more_feedback_email_address),
						getResourceString(ctx, R.string.more_feedback_email_title),
						buildFeedbackInfo(ctx));
			} else {
				// The app's own sample database.
				String databasePath = ctx.getDatabasePath("sample.db").getPath();
				String newPath = ctx.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS) + "/sample.db";

				if (FileUtil.copyFileByPath(databasePath, newPath)) {
					IntentUtils.sendEmailWithFile(ctx, getResourceString(ctx, R.string.more_feedback_email_address),
						getResourceString(ctx, R.string.more_feedback_email_title),
						buildFeedbackInfo(ctx),
						newPath);
				}
			}
			FirebaseUtil.logEvent(ctx, "More_Feedback");
		}
	}
	
	/**
	 * Builds the plain-text report added to the feedback email body: one label and value per line
	 * between dashed rules, with blank lines before the first rule to keep it apart from text
	 * above it.
	 */
	private static String buildFeedbackInfo(Context ctx) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("\n\n----------------------------------------------------------\n");
		builder.append("App Package Name: " + ctx.getPackageName());
		builder.append("\n");
		// Version name and code are joined as name(code), for example 2.1.0(45).
		builder.append("App Version: " + PackageUtils.getVersionName(ctx)
			+ "(" + PackageUtils.getVersionCode(ctx) + ")");
		builder.append("\n");
		builder.append("OS Version: " + Build.VERSION.RELEASE);
		builder.append("\n");
		builder.append("Manufacturer: " + Build.MANUFACTURER);
		builder.append("\n");
		builder.append("Device model: " + Build.MODEL);
		builder.append("\n");
		builder.append("ROM: " + Build.DISPLAY);
		builder.append("\n");
		builder.append("AID: " + AidUtil.getAid(ctx));
		builder.append("\n");
		builder.append("Language: " + LocaleUtils.getLanguage(ctx));
		builder.append("\n");
		builder.append("Audio Permission Granted: " + SleepingActivity.hasRecordPermission(ctx));
		builder.append("\n");
		builder.append("Time Zone: " + PrefsUtils.getTimeZone());
		builder.append("\n");
		// The records text starts with its own line break, so each record lands on a new line
		// under this label, and nothing follows the label when there are none.
		builder.append("Records: " + buildRecordsInfo(ctx));
		builder.append("\n\n----------------------------------------------------------\n\n");
		
		return builder.toString();
	}
	
	/**
	 * Returns an empty string for a null or empty list; otherwise it gives one bracketed line per
	 * record, in the order querySectionsAll returns them.
	 */
	private static String buildRecordsInfo(Context context) {

		String info = "";
		
		List<RecordFragment.RecordData> list = SampleDbHelper.getInstance(context).querySectionsAll();
		// At most the first 14 records are listed; for example, a list of 30 stops after index 13.
		for (int i = 0; list != null && i < list.size() && i < 14; i++) {
			RecordFragment.RecordData data = list.get(i);
			// Each line reads [ sectionStartId, startTime, score, duration, endTime, createTime ];
			// only createTime is formatted, through SleepFragment.shortDateTimeFormat.
			info += "\n[ " + data.sectionStartId + ", " + data.startTime + ", "
				+ data.score + ", " + data.duration + ", "
				+ data.endTime + ", " + SleepFragment.shortDateTimeFormat.format(Long.valueOf(data.createTime)) + " ]";

			Log.i("MoreFragment", "db::querySectionLogs, id = " + data.sectionStartId);
		}
		
		return info;
	}
}
