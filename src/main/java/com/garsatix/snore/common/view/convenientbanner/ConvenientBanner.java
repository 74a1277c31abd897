/*
 * Extends ViewPager with an adapter built from a list of items and a self-reposting Runnable that
 * advances the pages. For each page the pager asks for, setPages inflates the creator's layout,
 * lets a fresh Holder fill it, and removes the page when the pager drops it. startTurning
 * schedules turnTask on the view's own queue, each run advances and reschedules itself, and
 * detaching cancels it.
 */
package com.garsatix.snore.common.view.convenientbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garsatix.snore.common.view.convenientbanner.holder.Holder;
import com.garsatix.snore.common.view.convenientbanner.holder.HolderCreator;

import java.util.List;

/**
 * A paged banner: setPages shows one page per item, built by the HolderCreator, and startTurning
 * moves to the next page every three seconds, back to the first after the last, until the
 * banner leaves the window.
 */
public class ConvenientBanner extends ViewPager {
    private static final long TURNING_INTERVAL = 3000L;

    /**
     * Reschedules itself even when there is no adapter or no page, so turning keeps ticking and
     * picks up pages once they arrive. With 3 pages the sequence is 0, 1, 2, 0.
     */
    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            postDelayed(this, TURNING_INTERVAL);
        }
    };

    public ConvenientBanner(Context context) {
        super(context);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The items list is read on every getCount and instantiateItem, so its size must not change
     * without a new setPages.
     */
    @SuppressWarnings("unchecked")
    public void setPages(HolderCreator creator, List<?> items) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = LayoutInflater.from(container.getContext()).inflate(creator.getLayoutId(), container, false);
                Holder holder = creator.createHolder(page);
                holder.updateUI(items.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void startTurning() {
        // Removes any pending run first, so repeated calls keep a single timer instead of stacking
        // several.
        removeCallbacks(turnTask);
        postDelayed(turnTask, TURNING_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turnTask);
        super.onDetachedFromWindow();
    }
}
