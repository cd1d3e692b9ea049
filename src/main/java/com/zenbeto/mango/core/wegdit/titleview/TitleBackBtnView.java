/*
 * Title bar holding only a left back button. The button gets the back drawable and a listener that
 * calls the hosting Activity's onBackPressed. Wiring happens after the base constructor has
 * inflated the button, so findViewById can already reach it.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenbeto.mango.core.R;

public class TitleBackBtnView extends TitleAbstractView {

    private Activity activity;

    public TitleBackBtnView(Context context) {
        super(context);
        // The context must be an Activity or this cast throws ClassCastException.
        activity = (Activity) context;
        initBackButton();
    }

    public TitleBackBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initBackButton();
    }

    public TitleBackBtnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (Activity) context;
        initBackButton();
    }

    @Override
    int getLeftButtonLayoutId() {
        return R.layout.titleview_bt_left;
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

    /**
     * Every other slot returns 0, so initViews builds only the left button and all text,
     * right-button and additional setters are no-ops.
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
    int getRightLayoutId() {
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
