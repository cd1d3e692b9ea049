/*
 * Builds a centered dialog with an optional title, a message view filled by the caller's
 * MessageViewBinder, and up to two buttons. The layout is inflated in the constructor, so the
 * chained setters can run before show. onCreate then attaches the layout, sizes the window and
 * asks the binder to fill the message. Each button click runs its listener, if one was given, and
 * then dismisses the dialog. On detach the layout reference is dropped, so setters must be called
 * before that.
 */
package com.zenbeto.mango.page;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbeto.mango.R;
import com.zenbeto.mango.core.ui.shapeview.ShapeView;

public class RefundDialog extends AlertDialog {

    private LinearLayout contentView;
    private MessageViewBinder callback;

    public RefundDialog(Context context, MessageViewBinder callback) {
        super(context, R.style.AppCompatDialog_Transparent);
        this.callback = callback;

        // Requires an Activity context; any other Context fails the cast.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        contentView = (LinearLayout) layoutInflater.inflate(R.layout.refund_dialog_view, null, false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        contentView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);

        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.CenterDialogAnim);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            contentView.measure(0, 0);
            // The width is 83% of the display width, truncated: a 1080 px display gives 896 px.
            lp.width = (int) ((double) window.getWindowManager().getDefaultDisplay().getWidth() * 0.83D);
            lp.dimAmount = 0.5F;
            lp.alpha = 1.0F;
            window.setAttributes(lp);

            ShapeView messageView = (ShapeView) contentView.findViewById(R.id.refund_dialog_alert_message);
            // The binder is called after setContentView, so the message view it receives is
            // already part of the dialog's content.
            callback.bindMessage(messageView);
        }
    }

    /**
     * 设置是否可以点击取消
     *
     * @param cancelable 是否可以点击取消
     * @return 返回本身
     */
    public RefundDialog configureCancelable(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * 设置标题
     *
     * @param title 标题
     * @return 返回本身
     */
    public RefundDialog setTitleText(String title) {
        // A null or empty title leaves the title view as the layout defines it. Otherwise the view
        // is made visible and filled.
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) contentView.findViewById(R.id.refund_dialog_alert_tv_title);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        return this;
    }

    /**
     * 设置是否可以点击背景取消
     *
     * @param cancel 是否可以点击背景取消
     * @return 返回本身
     */
    public RefundDialog configureOutsideCancel(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * 设置按钮1
     */
    public RefundDialog setButtonOne(String name, @Nullable final View.OnClickListener listener) {
        TextView tv = (TextView) contentView.findViewById(R.id.refund_dialog_alert_btn_1);
        // The button is hidden only when the name is empty and no listener is given. An empty name
        // with a listener shows a blank button, and a name with no listener shows a button that
        // only dismisses. The name must be non-null, since equals is called on it.
        if (name.equals("") && listener == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(name);
            tv.setOnClickListener(v -> onButtonOneClicked(listener, v));
        }
        return this;
    }

    private void onButtonOneClicked(@Nullable View.OnClickListener listener, View v) {
        if (listener != null) {
            listener.onClick(v);
        }
        // Dismissal always follows the click, whether or not a listener ran.
        dismiss();
    }

    /**
     * 设置按钮2
     */
    public RefundDialog setButtonTwo(String name, @Nullable final View.OnClickListener listener) {
        TextView tv = (TextView) contentView.findViewById(R.id.refund_dialog_alert_btn_2);
        if (name.equals("") && listener == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(name);
            tv.setOnClickListener(v -> onButtonTwoClicked(listener, v));
        }
        return this;
    }

    private void onButtonTwoClicked(@Nullable View.OnClickListener listener, View v) {
        if (listener != null) {
            listener.onClick(v);
        }
        dismiss();
    }

    public interface MessageViewBinder {
        void bindMessage(ShapeView shapeView);
    }
}
