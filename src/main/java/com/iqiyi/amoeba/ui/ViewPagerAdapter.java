/*
 * Pager adapter over a fixed list of prebuilt views, where each page's key object is the view
 * itself.
 */
package com.iqiyi.amoeba.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.iqiyi.amoeba.common.util.CollectionUtils;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> pages;

    ViewPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return CollectionUtils.size(pages);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Index 0 puts the page first in the container's child order, and the same view is
        // returned as the key so that isViewFromObject can match it by identity.
        container.addView(pages.get(position), 0);
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
