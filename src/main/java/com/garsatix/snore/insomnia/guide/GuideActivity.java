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

import app.context.IntentUtils;
import app.sleep.util.UserCache;

/**
 * First-start guide opened by SplashActivity while GuideActivityShowIndex is below 3. It asks what
 * the user wants from their sleep (the answer is the User's 1-based sleep goal); its button raises the index to 3, so the splash goes straight to
 * MainActivity from then on, and opens MainActivity.
 */
public class GuideActivity extends BaseActivity<BasePresenter> {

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
        SleeperAchieveQesAdapter adapter = new SleeperAchieveQesAdapter();
        adapter.setNewData(Arrays.asList(getResources().getStringArray(R.array.achieve_array)));
        adapter.setOnItemClickListener((a, view, position) -> UserCache.getUser().setSleeperAchieve(position + 1));
        recycler.setAdapter(adapter);
    }

    @Override
    protected void bindListeners() {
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
