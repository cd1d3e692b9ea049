/*
 * Binds a ViewPager to a CircleIndicator over a list of image URLs. Each page is a PhotoView that
 * Glide fills from one URL. bind installs the inner adapter before attaching the indicator, so the
 * indicator is attached to a pager that already has its adapter.
 */
package com.zenbeto.mango.core.component.glide.photoviewer;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class ViewPagerBinder implements PagerIndicatorBinder {

    @Override
    public void bind(ViewPager viewpager, CircleIndicator indicator, List<String> urls) {
        viewpager.setAdapter(new ImagePagerAdapter(urls));
        if (urls != null) {
            // Keeping as many offscreen pages as there are URLs means a page, once created, stays
            // attached instead of being destroyed and rebuilt when swiped away.
            viewpager.setOffscreenPageLimit(urls.size());
        }
        indicator.setViewPager(viewpager);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private List<String> items;

        public ImagePagerAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so the pager shows no pages instead of failing.
            return items == null ? 0 : items.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object for a page is its PhotoView, so it can be removed from the container
            // directly.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView view = new PhotoView(container.getContext());
            // Only the memory cache is skipped, so a page that is created again loads its image
            // again through Glide.
            Glide.with(view.getContext()).load(items.get(position))
                    .skipMemoryCache(true)
                    .fitCenter().dontAnimate().into(view);
            view.enable();
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the PhotoView itself as the page key, so identity comparison
            // is enough here.
            return view == object;
        }
    }
}
