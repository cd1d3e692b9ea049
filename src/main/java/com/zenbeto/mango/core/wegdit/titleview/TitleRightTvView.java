/*
 * Title bar with only a right text slot, full height at the right edge. The right-text setters,
 * including setRightVisibility, work on it. Every other setter returns without effect.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenbeto.mango.core.R;

public class TitleRightTvView extends TitleAbstractView {


    public TitleRightTvView(Context context) {
        super(context);
    }

    public TitleRightTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleRightTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    int getRightLayoutId() {
        return R.layout.titleview_tv_right;
    }

    /**
     * With no center slot, setCenterText on this bar returns without doing anything.
     */
    @Override
    int getCenterLayoutId() {
        return 0;
    }

    @Override
    int getLeftLayoutId() {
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
