/*
 * Title bar with a right text and the small additional view in the top-right corner, with no
 * center text. Both are right-aligned. The additional view is added after the text and so draws
 * above it.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenbeto.mango.core.R;

public class TitleRightTvRightAdditionalView extends TitleAbstractView {

    public TitleRightTvRightAdditionalView(Context context) {
        super(context);
    }

    public TitleRightTvRightAdditionalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleRightTvRightAdditionalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    int getRightLayoutId() {
        return R.layout.titleview_tv_right;
    }

    @Override
    int getAdditionalLayoutId() {
        return R.layout.titleview_view_additional;
    }

    /**
     * Zero ids skip the center, left text and both button slots, so their setters return without
     * effect.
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
}
