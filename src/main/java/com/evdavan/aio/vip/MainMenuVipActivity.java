/*
 * Shows a subscription upsell screen with a fixed price, two sample reviews in a horizontal list
 * and a title chosen by the user's achievement level, and sends purchase taps on to VipActivity.
 * onCreate reads the page_from and purchase_from extras first, then builds the content views, then
 * the buy buttons, so the extras are set before any tap can start the purchase screen. A scroll
 * listener shows the bottom buy button only while the top buy button is out of sight. A preference
 * listener, registered in onPostCreate and removed in onDestroy, closes the screen when the VIP
 * key changes and billing is available.
 */
package com.evdavan.aio.vip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.SpanUtils;
import app.analytics.FirebaseUtil;
import app.log.LogUtil;
import app.sleep.util.UserCache;

import com.garsatix.snore.common.base.BaseActivity;
import com.garsatix.snore.common.base.BasePresenter;
import util.android.view.ScreenUtil;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;

import java.util.ArrayList;
import java.util.List;

public class MainMenuVipActivity extends BaseActivity{

    private NestedScrollView nestedScrollView;
    private View topBuyContainer;
    private View buyContainer;
    private View restoreView;
    private View closeImage;
    private TextView originPriceText;
    private TextView currentPriceText;
    private ScrollView scrollContainer;
    private View scrollButtonContainer;
    private RecyclerView recyclerView;
    private ReviewAdapter reviewAdapter;
    private TextView threadTitleText;
    private View titleBarContainer;

    /**
     * Set by handleIntent from the launching intent and passed unchanged to VipActivity; each
     * stays null when its extra is absent.
     */
    private String pageFrom;
    private String purchaseFrom;

    /**
     * One listener serves every clickable view and picks a branch by comparing the clicked view
     * against the stored fields.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The back image is matched by id because initContentViews keeps it only in a local
            // variable, not in a field.
            if (view.getId() == R.id.back_image || view == closeImage) {
                finish();
            } else if (view == topBuyContainer) {
                startVipActivity();
                FirebaseUtil.logEvent(getAppContext(), "v1_Sub_Deails_go");
            } else if (view == buyContainer ) {
                startVipActivity();
                FirebaseUtil.logEvent(getAppContext(), "v1_Sub_Deails_upgrade");
            } else if(view == scrollButtonContainer) {
                if(scrollContainer != null) {
                    // ScrollView clamps the target to its largest scroll offset, so
                    // Integer.MAX_VALUE scrolls to the very bottom.
                    scrollContainer.smoothScrollTo(0, Integer.MAX_VALUE);
                }
            }
        }
    };

    /**
     * Runs for every key change in the default preferences; only "key_int_is_vip" is acted on, and
     * the screen closes only when billing is available, so that change with billing unavailable
     * leaves it open.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("key_int_is_vip".equals(key)) {
                if (VipActivity.isBillingAvailable(getAppContext())) {
                    finish();
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.main_menu_vip_activity;
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    private void initContentViews() {
        ImageView backImage = findViewById(R.id.back_image);
        if (backImage != null) {
            backImage.setOnClickListener(clickListener);
        }

        initScrollViews();

        nestedScrollView = findViewById(R.id.nested_scrollview);
        nestedScrollView.setOnScrollChangeListener(scrollListener);

        scrollContainer = findViewById(R.id.scroll_container);
        scrollContainer.setOnClickListener(clickListener);

        scrollButtonContainer = findViewById(R.id.scroll_button_container);
        scrollButtonContainer.setOnClickListener(clickListener);

        originPriceText = findViewById(R.id.origin_price_text);
        // setFlags replaces all paint flags with strike-through alone, which also clears
        // anti-aliasing, so the next line has to turn anti-aliasing back on.
        originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        originPriceText.getPaint().setAntiAlias(true);//去掉锯齿

        currentPriceText = findViewById(R.id.current_price_text);
        int zeColor = Color.parseColor("#F66B6E");
        String normalPrice = "$24.99" + "/year";
        String twoHundredPrice = "$24.99";
        currentPriceText.setText(SpanUtils.createColorSpans(normalPrice, zeColor, twoHundredPrice));

        closeImage = findViewById(R.id.close_image);
        closeImage.setOnClickListener(clickListener);

        // Two fixed reviews, each built from a name string, a content string and a drawable,
        // appear in the order they are added.
        List<ReviewItem> reviews = new ArrayList<>();
        reviews.add(new ReviewItem(getAppContext().getResources().getString(R.string.main_menu_vip_activity_second_review_name),
                getAppContext().getResources().getString(R.string.main_menu_vip_activity_first_review_content),
                R.drawable.main_menu_vip_activity_review_first));

        reviews.add(new ReviewItem(getAppContext().getResources().getString(R.string.main_menu_vip_activity_first_review_name),
                getAppContext().getResources().getString(R.string.main_menu_vip_activity_second_review_content),
                R.drawable.main_menu_vip_activity_review_second));

        // Horizontal orientation lays the review cards side by side in one scrolling row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView = findViewById(R.id.recycler_View);
        recyclerView.setLayoutManager(layoutManager);

        // Items for which parent.getChildAdapterPosition returns 0 get no left inset. Every other item gets 10dp
        // converted to pixels, so spacing appears only between items.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
               if(parent.getChildAdapterPosition(view) == 0) {
                   outRect.left = 0;
               } else {
                   outRect.left = ScreenUtil.dpToPx(view.getContext(), 10.0F);
               }
            }
        });

        reviewAdapter = new ReviewAdapter(reviews, getAppContext());
        recyclerView.setAdapter(reviewAdapter);

        threadTitleText = findViewById(R.id.thread_title_text);
        // The first title is shown by default and is replaced below only when the achievement
        // level maps to a valid index.
        String[] threadTitles = getAppContext().getResources().getStringArray(R.array.achieve_array);
        if(threadTitles != null && threadTitles.length > 0) {
            threadTitleText.setText(threadTitles[0]);
        }

        // Achievement levels are treated as 1-based: level 1 selects threadTitles[0] and level 3
        // selects index 2. Level 0 gives index -1, and with five titles level 6 gives index 5;
        // both fail the bound check and keep the default title.
        int goalAchieve = UserCache.getUser().getSleeperAchieve();
        int goalIndex = goalAchieve - 1;
        LogUtil.logVerbose("MainMenuVipActivity", "init, sleepGoalAchieve = " + goalAchieve);
        if(goalIndex < threadTitles.length && goalIndex >= 0) {
            threadTitleText.setText(threadTitles[goalIndex]);
        }
    }

    /**
     * scrollListener is attached earlier in initContentViews, so its null checks on
     * topBuyContainer and buyContainer cover scroll events that arrive before this runs. The
     * bottom buy container starts hidden and is shown only by scrollListener.
     */
    private void initBilling() {
        Log.i("MainMenuVipActivity", "initBilling");
        topBuyContainer = findViewById(R.id.top_buy_container);
        topBuyContainer.setOnClickListener(clickListener);

        buyContainer = findViewById(R.id.buy_container);
        buyContainer.setOnClickListener(clickListener);
        buyContainer.setVisibility(View.GONE);

        restoreView = findViewById(R.id.restore);
        restoreView.setOnClickListener(clickListener);
    }

    /**
     * Any failure to launch is caught and only printed, so the tap leaves this screen as it was;
     * 1002 is the request code for the result.
     */
    private void startVipActivity() {
        try {
            Intent intent = new Intent(getAppContext(), VipActivity.class);
            intent.putExtra("page_from", pageFrom);
            intent.putExtra("purchase_from", purchaseFrom);
            startActivityForResult(intent, 1002);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            pageFrom = intent.getStringExtra("page_from");
            purchaseFrom = intent.getStringExtra("purchase_from");
            Log.i("MainMenuVipActivity", "handleIntent, mPurchaseFrom = " + purchaseFrom);
        }
    }

    private void initData() {

    }

    private void initScrollViews() {

    }

    @Override
    protected void initViews() {
        titleBarContainer = findViewById(R.id.title_bar_container);
        StatusBarUtils.setStatusMargin(titleBarContainer);
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Reused on every scroll event instead of allocating a new Rect. getHitRect fills it with the
     * scroll view's bounds, then getLocalVisibleRect overwrites it with the top container's
     * visible part; only the boolean result is used.
     */
    Rect hitRect = new Rect();

    private NestedScrollView.OnScrollChangeListener scrollListener = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            v.getHitRect(hitRect);

            if(topBuyContainer != null){
                // getLocalVisibleRect returns true if any part of the view is on screen, so the
                // bottom button stays hidden while even one pixel of the top button shows.
                if (topBuyContainer.getLocalVisibleRect(hitRect))
                {
                    LogUtil.logVerbose("MainMenuVipActivity", "onScrollChange, Any portion of the imageView, even a single pixel, is within the visible window");
                    // Checking the current visibility first skips redundant setVisibility calls,
                    // since this runs on every scroll step.
                    if (buyContainer != null && buyContainer.getVisibility() != View.GONE) {
                        buyContainer.setVisibility(View.GONE);
                    }
                }
                else
                {
                    LogUtil.logVerbose("MainMenuVipActivity", "onScrollChange, NONE of the imageView is within the visible window");
                    if (buyContainer != null && buyContainer.getVisibility() != View.VISIBLE) {
                        buyContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        initContentViews();
        initData();
        initBilling();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate(savedInstanceState);
        FirebaseUtil.logEvent(getAppContext(), "v1_Sub_Details_pgshow");
        FirebaseUtil.logEvent(getAppContext(), "v1_long_proshow");
        // SharedPreferences keeps listeners only weakly, so the field holds the strong reference
        // that keeps this listener alive until onDestroy unregisters it.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        sp.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        sp.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Plain holder for one review card; imageRes is a drawable resource id passed straight to
     * setImageResource.
     */
    private class ReviewItem {
        public String title;
        public String content;
        public int imageRes;
        public ReviewItem(String title, String content, int res) {
            this.title = title;
            this.content = content;
            this.imageRes = res;
        }
    }

    /**
     * Binds each ReviewItem by position to a holder from onCreateViewHolder; the item count is the
     * size of the list it was given.
     */
    class ReviewAdapter extends RecyclerView.Adapter {
        public List<ReviewItem> reviews;

        public ReviewAdapter(List<ReviewItem> reviews, Context context) {
            this.reviews = reviews;
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }

        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {
            // The cast to ReviewViewHolder holds because onCreateViewHolder only ever creates that
            // type.
            ReviewItem item = reviews.get(position);
            synchronized (item) {
                Log.d("TAG", "onBindViewHolder, name, imageRes = " + item.title + ", " + item.imageRes);
                ((ReviewViewHolder)holder).reviewImage.setImageResource(item.imageRes);
                ((ReviewViewHolder)holder).reviewName.setText(item.title);
                ((ReviewViewHolder)holder).reviewContent.setText(item.content);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView attaches item views itself; passing the
            // parent still lets the item's root layout params apply.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_menu_vip_activity_review_item, viewGroup, false);
            return new ReviewViewHolder(view);
        }

        class ReviewViewHolder  extends RecyclerView.ViewHolder{
            private ImageView reviewImage;
            private TextView reviewName;
            private TextView reviewContent;

            /**
             * The three child views are looked up once per holder, so each bind sets their content
             * without searching the view tree again.
             */
            public ReviewViewHolder(View itemView) {
                super(itemView);
                reviewImage = itemView.findViewById(R.id.review_image);
                reviewName = itemView.findViewById(R.id.review_name);
                reviewContent = itemView.findViewById(R.id.review_content);
            }
        }
    }
}
