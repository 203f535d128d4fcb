/*
 * Shows a fixed list of already built views as the pages of a ViewPager. The object that stands
 * for each page is the View itself: instantiateItem adds it to the container and returns it,
 * isViewFromObject matches by identity, and destroyItem removes it again.
 */
package com.netease.gameforums.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 的页面即给定的 View 列表
 */
public class ViewPagerAdapter extends PagerAdapter {
    private List<View> mViewList;

    public ViewPagerAdapter(List<View> viewList) {
        mViewList = viewList;
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works here only because instantiateItem returns the View itself as the page's
        // key object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViewList.get(position);
        // A View with a parent cannot be added again, so a page can come back only after
        // destroyItem has removed it.
        container.addView(view);
        return view;
    }
}
