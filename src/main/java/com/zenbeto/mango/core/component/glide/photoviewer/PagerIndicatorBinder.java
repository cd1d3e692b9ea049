/*
 * Contract for wiring a ViewPager and a CircleIndicator so they page through a list of image URLs.
 */
package com.zenbeto.mango.core.component.glide.photoviewer;

import android.support.v4.view.ViewPager;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public interface PagerIndicatorBinder {

    void bind(ViewPager viewpager, CircleIndicator indicator, List<String> urls);

}
