/*
 * Title bar with a center text, a right text and a left back button that calls the hosting
 * Activity's onBackPressed. It keeps the center slot from its parent, adds the left button and
 * right text layouts, and wires the button once the base constructor has inflated them.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenbeto.mango.core.R;

public class TitleBackBtnCenterTvRightTvView extends TitleCenterTvView {

    private Activity activity;

    public TitleBackBtnCenterTvRightTvView(Context context) {
        super(context);
        // The context must be an Activity or this cast throws ClassCastException. The field is set
        // before initBackButton, so clicks can reach it.
        activity = (Activity) context;
        initBackButton();
    }

    public TitleBackBtnCenterTvRightTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initBackButton();
    }

    public TitleBackBtnCenterTvRightTvView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (Activity) context;
        initBackButton();
    }

    @Override
    int getLeftButtonLayoutId() {
        return R.layout.titleview_bt_left;
    }

    @Override
    int getRightLayoutId() {
        return R.layout.titleview_tv_right;
    }

    private void initBackButton() {
        setLeftButtonImage(R.drawable.back);
        setLeftButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }


}
