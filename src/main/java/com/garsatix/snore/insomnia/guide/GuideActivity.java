package com.garsatix.snore.insomnia.guide;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.MainActivity;
import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.ques.adapter.SleeperAchieveQesAdapter;

import java.util.Arrays;

import app.analytics.FirebaseUtil;
import app.context.IntentUtils;

/**
 * First-start guide opened by SplashActivity while GuideActivityShowIndex is below 3. It asks what
 * the user wants from their sleep; its button raises the index to 3, so the splash goes straight to
 * MainActivity from then on, and opens MainActivity.
 */
public class GuideActivity extends BaseActivity<BasePresenter> {

    private SleeperAchieveQesAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.guide_activity;
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected void initViews() {
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SleeperAchieveQesAdapter();
        adapter.setNewData(Arrays.asList(getResources().getStringArray(R.array.guide_sleeper_achieve_questions)));
        recycler.setAdapter(adapter);
        FirebaseUtil.logEvent(context, "Sleep_Guide1_Show");
    }

    @Override
    protected void bindListeners() {
        adapter.setOnItemClickListener((a, view, position) -> FirebaseUtil.logEvent(context, "Sleep_Guide1_Answer" + position));
        findViewById(R.id.btn_text).setOnClickListener(v -> onNextClicked());
    }

    private void onNextClicked() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("GuideActivityShowIndex", 3).apply();
        Bundle bundle = new Bundle();
        bundle.putString("page_from", "GuideActivity");
        IntentUtils.startActivityWithExtras(context, MainActivity.class, bundle);
        finish();
    }
}
