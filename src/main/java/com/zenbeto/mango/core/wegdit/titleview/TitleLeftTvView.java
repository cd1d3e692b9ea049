/*
 * Title bar with only a left text slot at the left edge, full height. All other getters return 0,
 * so those slots are never inflated. Their setters then return without effect.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenbeto.mango.core.R;

public class TitleLeftTvView extends TitleAbstractView {

    public TitleLeftTvView(Context context) {
        super(context);
    }

    public TitleLeftTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleLeftTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    int getLeftLayoutId() {
        return R.layout.titleview_tv_left;
    }

    /**
     * TitleLeftTvRightTvView extends this and overrides only the right getter, so these zeros also
     * shape that variant.
     */
    @Override
    int getCenterLayoutId() {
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
