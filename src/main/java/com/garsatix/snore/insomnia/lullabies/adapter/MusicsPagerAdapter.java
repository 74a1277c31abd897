/*
 * Supplies one MusicsFragment per group of an ordered map, using the group key as the tab title
 * and the group's position as the fragment's page number. Fragments are cached by position, and
 * getItemPosition marks every page as changed so the pager rebuilds pages after setGroups.
 */
package com.garsatix.snore.insomnia.lullabies.adapter;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garsatix.snore.insomnia.entity.MusicsModel;
import com.garsatix.snore.insomnia.lullabies.MusicsFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MusicsPagerAdapter extends FragmentPagerAdapter {

    private LinkedHashMap<String, List<MusicsModel>> groups;
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public MusicsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            // The map values are copied to a list to index them, and the LinkedHashMap's insertion
            // order decides which group lands at each position.
            fragment = MusicsFragment.newInstance(position, new ArrayList<>(groups.values()).get(position));
            fragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE: pages are recreated on every data change
        return -2;
    }

    @Override
    public int getCount() {
        // No pages until setGroups supplies a map.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions past the last group fall back to the default title.
        if (groups != null && position < groups.size()) {
            return new ArrayList<>(groups.keySet()).get(position);
        }
        return super.getPageTitle(position);
    }

    public void setGroups(LinkedHashMap<String, List<MusicsModel>> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }
}
