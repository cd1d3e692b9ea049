/*
 * Presents a full-width share sheet at the bottom of the screen with four option rows. The tapped
 * row is reported to a ShareListener as an index from 0 to 3, and the dialog then closes. Views
 * are inflated in the constructor and bound in onCreate, after the window is configured. Detaching
 * clears the layout and the listener, so the item handlers skip the callback once the listener is
 * gone.
 */
package com.zenbeto.mango.page;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenbeto.mango.R;

public class ShareDialog extends AlertDialog {

    private RelativeLayout contentView;
    private ShareListener listener;

    public ShareDialog(Context context, ShareListener listener) {
        super(context, R.style.AppCompatDialog_Transparent);
        this.listener = listener;

        // Requires an Activity context; any other Context fails the cast.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        contentView = (RelativeLayout) layoutInflater.inflate(R.layout.layout_dialog_share, null, false);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        contentView = null;
        listener = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.ShareDialogAnim);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            // The width equals the full display width, so the sheet spans the screen edge to edge.
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
            lp.dimAmount = 0.5F;
            lp.alpha = 1.0F;
            window.setAttributes(lp);
        }
        setCanceledOnTouchOutside(true);
        setContentView(contentView);
        bindClickListeners();
    }

    private void bindClickListeners() {
        // Rows map to indices in order, from lin_1 as 0 through lin_4 as 3.
        contentView.findViewById(R.id.share_dialog_lin_1).setOnClickListener(this::onFirstOptionClicked);
        contentView.findViewById(R.id.share_dialog_lin_2).setOnClickListener(this::onSecondOptionClicked);
        contentView.findViewById(R.id.share_dialog_lin_3).setOnClickListener(this::onThirdOptionClicked);
        contentView.findViewById(R.id.share_dialog_lin_4).setOnClickListener(this::onFourthOptionClicked);
    }

    /**
     * The listener is notified before dismissal. After detach it is null, and only the dismiss
     * runs.
     */
    private void onFirstOptionClicked(View v) {
        if (listener != null)
            listener.onShareTargetSelected(0);
        dismiss();
    }

    private void onSecondOptionClicked(View v) {
        if (listener != null)
            listener.onShareTargetSelected(1);
        dismiss();
    }

    private void onThirdOptionClicked(View v) {
        if (listener != null)
            listener.onShareTargetSelected(2);
        dismiss();
    }

    private void onFourthOptionClicked(View v) {
        if (listener != null)
            listener.onShareTargetSelected(3);
        dismiss();
    }

    public interface ShareListener {
        void onShareTargetSelected(int value);
    }
}
