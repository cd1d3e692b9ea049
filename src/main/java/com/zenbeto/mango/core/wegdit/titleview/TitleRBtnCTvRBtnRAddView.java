/*
 * Title bar based on the center text that also adds left and right image buttons and the small
 * top-right additional view. Neither button gets an image or listener here. Callers set them with
 * setLeftButtonImage, setRightButtonImage and the button click setters.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.content.Context;
import android.util.AttributeSet;

import com.zenbeto.mango.core.R;

public class TitleRBtnCTvRBtnRAddView extends TitleCenterTvView {

    public TitleRBtnCTvRBtnRAddView(Context context) {
        super(context);
    }

    public TitleRBtnCTvRBtnRAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleRBtnCTvRBtnRAddView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    int getRightButtonLayoutId() {
        return R.layout.titleview_bt_right;
    }

    @Override
    int getLeftButtonLayoutId() {
        return R.layout.titleview_bt_left;
    }

    /**
     * The right button and the additional view both align right; the additional view is added last
     * and draws on top.
     */
    @Override
    int getAdditionalLayoutId() {
        return R.layout.titleview_view_additional;
    }
}
