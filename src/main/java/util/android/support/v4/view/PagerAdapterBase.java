/*
 * Base FragmentPagerAdapter whose constructor calls the empty hooks initFragments and then
 * initPager, for subclasses to override.
 */
package util.android.support.v4.view;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class PagerAdapterBase extends FragmentPagerAdapter {
    public PagerAdapterBase(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        // Runs during super construction, before subclass field initializers.
        initFragments(fm);
        initPager(viewPager);
    }

    public void initPager(ViewPager viewPager){
    }

    public void initFragments(FragmentManager fm) {

    }

}
