/*
 * Supplies a list of WeatherFragment pages to a ViewPager. setFragments swaps the whole list and
 * notifies the pager. Because getItemPosition always returns POSITION_NONE, every page counts as
 * removed on each notify, so the pager asks getItem again for pages from the new list.
 */
package com.jaltatia.weather.display;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.jaltatia.weather.utils.WeatherLog;

import java.util.ArrayList;
import java.util.List;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Its own list; the constructor and setFragments copy elements in, so later changes to a
     * caller's list don't reach the pager.
     */
    private List<WeatherFragment> fragments = new ArrayList<>();

    public WeatherPagerAdapter(FragmentManager fragmentManager,
                               List<WeatherFragment> fragments) {
        super(fragmentManager);
        this.fragments.addAll(fragments);

    }

    public void setFragments(List<WeatherFragment> list) {
        this.fragments.clear();
        this.fragments.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public Fragment getItem(int i) {
        WeatherLog.debug("WFPA","getItem: " + i);
        return fragments.get(i);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }
}
