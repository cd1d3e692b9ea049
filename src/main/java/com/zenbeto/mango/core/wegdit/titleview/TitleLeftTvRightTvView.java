/*
 * Title bar with a left text and a right text. It inherits the left slot and the zeroed others
 * from TitleLeftTvView and only turns on the right text slot, so the right-text setters take
 * effect.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenbeto.mango.core.R;

public class TitleLeftTvRightTvView extends TitleLeftTvView {

    public TitleLeftTvRightTvView(Context context) {
        super(context);
    }

    public TitleLeftTvRightTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleLeftTvRightTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    int getRightLayoutId() {
        return R.layout.titleview_tv_right;
    }
}
