/*
 * Hosts a three-tab history screen (week, month, all) built from a TabLayout bound to a ViewPager,
 * whose child fragments come from an inner adapter. The selected tab and a resumed flag live in
 * static fields that other classes can read; initViews resets both, and every page change updates
 * the index and posts a refresh event on the default EventBus. postCurrentPage reads the pager
 * directly instead and posts the index in a CurrentPageEvent. Small event and value classes for
 * bus subscribers are nested here.
 */
package com.evdavan.aio;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garsatix.snore.common.base.BasePresenterFragment;
import com.garsatix.snore.common.utils.StatusBarUtils;
import com.garsatix.snore.insomnia.R;
import com.garsatix.snore.insomnia.records.presenter.RecordsPresenterImpl;

import org.greenrobot.eventbus.EventBus;

import app.log.LogUtil;
import util.android.support.v4.view.PagerAdapterBase;

import java.util.ArrayList;
import java.util.List;

public class RecordsHistoryFragment extends BasePresenterFragment<RecordsPresenterImpl> {

    /**
     * Static, so it outlives the fragment: it is false from initViews until markResumed runs.
     */
    public static boolean isResumed = false;
    /**
     * Static index of the selected tab, 0 to 2, kept equal to the pager by onPageSelected.
     */
    public static int currentPage = 0;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<String> titles;
    private HistoryPagerAdapter pagerAdapter;
    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Stored before posting so subscribers reading currentPage see the new tab; for
            // example, swiping to month makes it 1.
            currentPage = position;
            LogUtil.logVerbose("HistoryFragment", "HM::HistoryMask, onPageSelected, sCurrentPage = " + currentPage);
            EventBus.getDefault().post(new MainActivity.HistoryRefreshEvent());
        }
    };

    private String loadString(int resId) {
        return getContext().getResources().getString(resId);
    }

    /**
     * Title order must match the positions in getItem, since setupWithViewPager takes tab labels
     * from getPageTitle.
     */
    private void setupViewPager() {
        titles = new ArrayList<>();
        titles.add(loadString(R.string.history_week));
        titles.add(loadString(R.string.history_month));
        titles.add(loadString(R.string.history_all));
        pagerAdapter = new HistoryPagerAdapter(getChildFragmentManager(), viewPager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 with three pages keeps every page alive once created, so switching tabs
        // does not rebuild the fragments.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void findViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void initViews(View view) {
        StatusBarUtils.setStatusMargin(findViewById(R.id.title_bar));

        isResumed = false;
        currentPage = 0;
        LogUtil.logVerbose("HistoryFragment", "HM::HistoryMask, initView, sCurrentPage = " + currentPage);

        // Views must be found first, because setupViewPager uses both fields.
        findViews();
        setupViewPager();
    }

    @Override
    protected void postCurrentPage() {
        int page = viewPager.getCurrentItem();
        EventBus.getDefault().post(new CurrentPageEvent(page));
    }

    @Override
    public void markResumed() {
        super.markResumed();
        isResumed = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history;
    }

    @Override
    protected RecordsPresenterImpl createPresenter() {
        return null;
    }

    private class HistoryPagerAdapter extends util.android.support.v4.view.PagerAdapterBase {

        HistoryPagerAdapter(FragmentManager fm, ViewPager pager) {
            super(fm, pager);
        }

        /**
         * Positions outside 0 to 2 return null; getCount keeps the pager's requests inside that
         * range.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0: {
                    fragment = new HistoryWeekFragment();
                    break;
                }
                case 1: {
                    fragment = new HistoryMonthFragment();
                    break;
                }
                case 2: {
                    fragment = new HistoryAllFragment();
                    break;
                }
            }
            return fragment;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return (Fragment) super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the titles list, so a position above 2 would throw.
            return titles.get(position);
        }
    }

    /**
     * Carries the pager index; the -1 default is always replaced by the constructor.
     */
    public static class CurrentPageEvent {

        public int page = -1;

        public CurrentPageEvent(int p) {
            page = p;
        }
    }

    public static class FlagPair {

        public final boolean first;
        public final boolean second;

        public FlagPair(boolean hide, boolean clear) {
            first = hide;
            second = clear;
        }
    }

    public static class EmptyMarker {
    }
}
