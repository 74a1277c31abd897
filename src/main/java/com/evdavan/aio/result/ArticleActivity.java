/*
 * Shows a plain article screen with no presenter: getLayoutId supplies the layout, and initViews
 * applies a status-bar margin to the title bar container and makes the back image finish the
 * activity.
 */
package com.evdavan.aio.result;

import android.view.View;

import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;

public class ArticleActivity extends BaseActivity {

    private View titleBarContainer;
    private View backImage;

    @Override
    protected void initViews() {
        titleBarContainer = findViewById(R.id.title_bar_container);
        StatusBarUtils.setStatusMargin(titleBarContainer);

        backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.article_activity;
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }
}
