package util.android.support.v4.view;

import androidx.fragment.app.i_2;
import androidx.fragment.app.m;
import androidx.viewpager.widget.ViewPager;

public abstract class PagerAdapterBase extends m {
    public PagerAdapterBase(i_2 fm, ViewPager viewPager) {
        // Both hooks run inside this constructor, before subclass field initializers.
        super(fm);
        initFragments(fm);
        initPager(viewPager);
    }

    public void initPager(ViewPager viewPager){
    }

    public void initFragments(i_2 fm) {

    }

}
