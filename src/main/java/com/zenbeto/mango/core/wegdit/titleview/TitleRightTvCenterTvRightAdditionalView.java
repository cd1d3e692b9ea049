/*
 * Title bar based on the center text that adds the right text slot and the small top-right
 * additional view. Left text and both buttons stay at the parent's 0, so their setters do nothing.
 * setAdditionalVisible toggles the extra view between VISIBLE and GONE.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenbeto.mango.core.R;

public class TitleRightTvCenterTvRightAdditionalView extends TitleCenterTvView {

    public TitleRightTvCenterTvRightAdditionalView(Context context) {
        super(context);
    }

    public TitleRightTvCenterTvRightAdditionalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleRightTvCenterTvRightAdditionalView(Context context, AttributeSet attrs, int defStyleAttr) {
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
}
