/*
 * Title bar with a center text and a left back button that calls the hosting Activity's
 * onBackPressed. It adds only the left button slot to its parent's center text, then sets the
 * button's image and listener.
 */
package com.zenbeto.mango.core.wegdit.titleview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenbeto.mango.core.R;

public class TitleBackBtnCenterTvView extends TitleCenterTvView {

    private Activity activity;

    public TitleBackBtnCenterTvView(Context context) {
        super(context);
        // The context must be an Activity or this cast throws ClassCastException. The field is
        // assigned before the listener is installed.
        activity = (Activity) context;
        initBackButton();
    }

    public TitleBackBtnCenterTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initBackButton();
    }

    public TitleBackBtnCenterTvView(Context context, AttributeSet attrs, int defStyleAttr) {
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


}
