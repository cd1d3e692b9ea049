/*
 * Title bar with only a centered text slot; every other getter returns 0, so those slots are
 * skipped. Several variants extend it and override single getters to add slots while keeping the
 * center text.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenbeto.mango.core.R;

public class TitleCenterTvView extends TitleAbstractView {

    public TitleCenterTvView(Context context) {
        super(context);
    }

    public TitleCenterTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleCenterTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    int getCenterLayoutId() {
        return R.layout.titleview_tv_center;
    }

    /**
     * A 0 here also makes setLeftText and the other left-slot setters do nothing unless a subclass
     * overrides it.
     */
    @Override
    int getLeftLayoutId() {
        return 0;
    }

    @Override
    int getRightLayoutId() {
        return 0;
    }

    @Override
    int getLeftButtonLayoutId() {
        return 0;
    }

    @Override
    int getRightButtonLayoutId() {
        return 0;
    }

    @Override
    int getAdditionalLayoutId() {
        return 0;
    }
}
