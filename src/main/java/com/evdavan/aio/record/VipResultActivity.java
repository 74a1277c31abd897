/*
 * Shows the sleep result for one stored section, chosen by the "extra_section_end_id" intent
 * extra. onCreate loads the section, stacks six cards in a fixed order into the scroll container,
 * recalculates and saves the score, and saves the fall-asleep duration. Lifecycle, permission and
 * activity-result callbacks are passed to every card. On destroy the cards are detached, the
 * section is pushed to the server on a background thread together with the audio card's file
 * counts, and a show counter is raised.
 */
package com.evdavan.aio.record;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.FirebaseUtil;
import app.activity.base.BaseActivity;
import app.context.PackageUtils;
import app.log.LogUtil;
import app.sleep.data.SleepRepositoryFactory;
import app.threadpool.ThreadPoolUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsatix.snore.common.utils.MmkvUtils;
import com.garsatix.snore.insomnia.R;
import com.evdavan.aio.RecordsHistoryFragment;
import com.evdavan.aio.result.SleepScoreCalculator;
import com.evdavan.aio.result.SleepScoreHolder;
import com.evdavan.aio.vip.ApiHelper;
import com.evdavan.model.SampleDbHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

public class VipResultActivity extends BaseActivity {
    private RecordFragment.RecordData section;
    /**
     * -1 means no id was passed; the database is then never queried and section stays null.
     */
    private long currentSectionEndId = -1;

    private ViewGroup scrollContainer;
    private ArrayList<ResultDetailView> detailViews;
    public View progressContainer;

    @Override
    protected int getLayoutResId() {
        return R.layout.vip_result_activity;
    }

    @Override
    protected String getLogTag() {
        return "VipResultActivity";
    }

    private void initIntent() {
        if (getIntent() != null) {
            currentSectionEndId = getIntent().getLongExtra("extra_section_end_id", -1);
            Log.i(getLogTag(), "SCORE::initIntent, mCurrentSectionEndId = " + currentSectionEndId);

            if (currentSectionEndId >= 0) {
                section = SampleDbHelper.getInstance(getAppContext()).querySection(currentSectionEndId);
            }
        }
    }

    /**
     * Only a loaded section produces cards. The order is relied on elsewhere: syncPushStatus and
     * onKeyDown look for the audio card at index 2.
     */
    private void setupDetailViews() {
        if (section != null) {
            detailViews = new ArrayList<>();

            getActivity();
            detailViews.add(new RecordChartView(this, section));

            getActivity();
            detailViews.add(new DurGoalDetailView(this, section));

            getActivity();
            detailViews.add(new Mp3DetailView(this, section));

            getActivity();
            detailViews.add(new EditableNoteDetailView(this, section));

            getActivity();
            detailViews.add(new FactorDetailView(this, section));

            getActivity();
            detailViews.add(new ExploreButtonView(this, section));

            scrollContainer = findViewById(R.id.scroll_container);
            for (int i = 0; detailViews != null && i < detailViews.size(); i++) {
                // Each card is built inside its own try, so one failing card is skipped and the
                // others still appear.
                try {
                    ResultDetailView detailView = detailViews.get(i);
                    scrollContainer.addView(detailView.createView());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // Looked up even without a section, so onKeyDown can check it.
        progressContainer =  findViewById(R.id.progress_container);
    }

    /**
     * Runs on a background thread. It sends the section with the audio card's file count and total
     * size, then stores 1 or 0 for the send result against the section's start id. A failed local
     * update is reported to Crashlytics.
     */
    private void syncPushStatus() {
        final boolean isMp3DetailView = detailViews.get(2) instanceof Mp3DetailView;
        Log.i("VipResultActivity", "YEAR::pushSectionForResult, isMp3DetailView = " + isMp3DetailView);
        if (isMp3DetailView) {

            Mp3DetailView mp3DetailView = (Mp3DetailView) detailViews.get(2);
            boolean apiResult =
                    ApiHelper.pushSectionModels(getAppContext(), section, mp3DetailView.mp3Count, mp3DetailView.totalSize);
            // update database
            boolean updateResult = SleepRepositoryFactory.getInstance().updateRatings(section.sectionStartId, apiResult ? 1 : 0);
            if (!updateResult) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("SyncDbHelper " + "updatePushed result is " + updateResult));
            }
        }
    }

    private void pushSectionForResult() {
        Log.i("VipResultActivity", "YEAR::pushSectionForResult, mCurrentSection = " + section);
        if (section == null) {
            return;
        }

        Log.i("VipResultActivity", "YEAR::pushSectionForResult, mDetailViews = " + detailViews);
        if (detailViews == null) {
            return;
        }
        // The push is queued on a single background thread rather than run in onDestroy on the
        // main thread.
        ThreadPoolUtil.executeSingleThread(
                "http://sleep-api.example/basis/sleep_report",
                () -> syncPushStatus()
        );
    }

    private void saveSectionMeta() {
        if (currentSectionEndId != -1 && section != null) {
            SampleDbHelper.getInstance(getAppContext()).updateSectionDurFallSleep(currentSectionEndId, section.fallAsleepDuration);
        }
    }

    @Override
    public void finish() {
        super.finish();
        EventBus.getDefault().post(new RecordsHistoryFragment.EmptyMarker());
    }

    /**
     * Recomputes the score from the section, keeps it on the in-memory section and saves it with
     * the app's version code, then posts a SleepScoreHolder event so listeners pick up the new
     * score.
     */
    protected void updateSectionScore() {
        if (section != null) {
            float newScore = SleepScoreCalculator.scoreSection(section);
            section.score = newScore;
            long currentVersion = PackageUtils.getVersionCode(getAppContext());
            Log.i("VipResultActivity", "NEW::updateSectionScore, newScore = " + newScore);
            SampleDbHelper.getInstance(getAppContext()).updateSectionScore(currentSectionEndId, -1, newScore, currentVersion);
            EventBus.getDefault().post(new SleepScoreHolder());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (detailViews != null) {
            for (ResultDetailView view : detailViews) {
                view.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The order matters: the section must be loaded before the cards are built and before the
     * score and duration are saved, since each step needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.result_sleep_evaluation);

        super.onCreate(savedInstanceState);

        Log.i("VipResultActivity", "YEAR::onCreate");

        initIntent();

        setupDetailViews();

        updateSectionScore();

        saveSectionMeta();

        FirebaseUtil.logEvent(getAppContext(), "ad_result_pgshow");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("VipResultActivity", "YEAR::onDestroy");
        // Cards are detached before the push; the push uses only the section and the audio card's
        // counts, not the activity.
        for (int i = 0; detailViews != null && i < detailViews.size(); i++) {
            detailViews.get(i).detach();
        }

        pushSectionForResult();

        String key = "VipResultActivity_show_count";
        // The counter starts from 0 when unset, so the first close stores 1.
        long count = MmkvUtils.decodeLong(key, 0);
        count += 1;
        MmkvUtils.encode(key, count);
        Log.i("VipResultActivity", "onDestroy, VipResultActivity_show_count = " + count);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the progress overlay is visible only hides it and cancels the audio card's
        // share task, consuming the key; in every other case the default back handling runs.
        if (KeyEvent.KEYCODE_BACK == keyCode && progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
            progressContainer.setVisibility(View.GONE);
            // The size check keeps index 2 in range when fewer cards exist.
            if (detailViews.size() > 2 && detailViews.get(2) instanceof Mp3DetailView) {
                Mp3DetailView mp3DetailView = (Mp3DetailView) detailViews.get(2);
                if (mp3DetailView != null && mp3DetailView.shareTask != null) {
                    mp3DetailView.shareTask.cancel(true);
                    LogUtil.logVerbose("VipResultActivity", "onKeyDown, mShareTask cancel");
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the id and section from the new intent; the cards already on screen are not
        // rebuilt here.
        initIntent();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        for (int i = 0; detailViews != null && i < detailViews.size(); i++) {
            try {
                // Each card's hook runs in its own try, so one exception doesn't stop the
                // remaining cards.
                detailViews.get(i).onPostCreate();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        FirebaseUtil.logEvent(getAppContext(), "Result_Pro_Show");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("VipResultActivity", "onRequestPermissionsResult, requestCode, grantResults=" + requestCode + ", " + Arrays.toString(grantResults));

        for (int i = 0; detailViews != null && i < detailViews.size(); i++) {

            ResultDetailView view = detailViews.get(i);
            view.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (int i = 0; detailViews != null && i < detailViews.size(); i++) {
            ResultDetailView view = detailViews.get(i);
            view.onResume();
        }
    }
}
