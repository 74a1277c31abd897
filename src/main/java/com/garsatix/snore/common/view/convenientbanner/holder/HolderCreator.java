package com.garsatix.snore.common.view.convenientbanner.holder;

import android.view.View;

/**
 * Gives the banner the page layout and a holder for each inflated page.
 */
public interface HolderCreator {

    Holder createHolder(View itemView);

    int getLayoutId();
}
