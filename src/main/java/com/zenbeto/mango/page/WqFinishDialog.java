/*
 * Builds a centered notice dialog with a bold title, a message and up to two buttons, configured
 * through chained setters. The layout, held in d, is inflated in the constructor, so setters work
 * before onCreate attaches it and sizes the window. After detach d is null, and the setters can no
 * longer be used. Each visible button runs its listener and then dismisses the dialog.
 */
package com.zenbeto.mango.page;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbeto.mango.R;

public class WqFinishDialog extends AlertDialog {

    private LinearLayout d;

    public WqFinishDialog(Context context) {
        super(context, R.style.AppCompatDialog_Transparent);
        // Requires an Activity context; any other Context fails the cast.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        d = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_finish, null, false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        d = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(d);
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.CenterDialogAnim);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            d.measure(0, 0);
            // The width is 83% of the display width, truncated: a 1080 px display gives 896 px.
            lp.width = (int) ((double) window.getWindowManager().getDefaultDisplay().getWidth() * 0.83D);
            lp.dimAmount = 0.5F;
            lp.alpha = 1.0F;
            window.setAttributes(lp);
        }

        TextView title = (TextView) d.findViewById(R.id.wq_dialog_finish_tv_title);
        // Fake bold makes the Paint draw the title thicker without needing a bold typeface.
        title.getPaint().setFakeBoldText(true);
    }

    /**
     * 设置是否可以取消（包括点击背景）
     */
    public WqFinishDialog configureCancelable(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * 设置标题
     */
    public WqFinishDialog setTitleText(String title) {
        // A null, empty or whitespace-only title keeps the layout's title. setMessageText, by
        // contrast, sets whatever value it receives.
        if (title != null && !title.trim().isEmpty()) {
            TextView tvTitle = (TextView) d.findViewById(R.id.wq_dialog_finish_tv_title);
            tvTitle.setText(title);
        }

        return this;
    }

    /**
     * 背景是否可以点击
     */
    public WqFinishDialog configureOutsideCancel(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * 设置内容
     */
    public WqFinishDialog setMessageText(String msg) {
        TextView tv = (TextView) d.findViewById(R.id.wq_dialog_finish_message);
        tv.setText(msg);
        return this;
    }

    /**
     * 设置按钮1文案和点击逻辑
     */
    public WqFinishDialog setButtonOne(String name, @Nullable final View.OnClickListener l) {
        TextView tv = (TextView) d.findViewById(R.id.wq_dialog_finish_btn_1);
        // A button is shown only when both a non-empty name and a listener are given; any other
        // case hides it. The name must be non-null, since equals is called on it.
        if (!name.equals("") && l != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(name);
            tv.setOnClickListener(v -> {
                l.onClick(v);
                dismiss();
            });
        } else {
            tv.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * 设置按钮2
     */
    public WqFinishDialog setButtonTwo(String name, @Nullable final View.OnClickListener l) {
        TextView tv = (TextView) d.findViewById(R.id.wq_dialog_finish_btn_2);
        if (!name.equals("") && l != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(name);
            tv.setOnClickListener(v -> {
                l.onClick(v);
                dismiss();
            });
        } else {
            tv.setVisibility(View.GONE);
        }
        return this;
    }
}
