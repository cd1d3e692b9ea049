/*
 * Shows a full-width sheet at the bottom of the screen with five options. The chosen option is
 * reported to a ServiceListener as an index, and the dialog then closes. The layout is inflated in
 * the constructor and wired up in onCreate. A tap on the layout background or outside the window
 * only closes the dialog. On detach both the layout and listener references are cleared, so each
 * item handler checks the listener for null.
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

public class ServiceDialog extends AlertDialog {
    private RelativeLayout contentView;
    private ServiceListener listener;
    private String label;

    public ServiceDialog(Context context, ServiceListener listener, String label) {
        super(context, R.style.AppCompatDialog_Transparent);
        this.listener = listener;
        this.label = label;

        // Requires an Activity context; any other Context fails the cast.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        contentView = (RelativeLayout) layoutInflater.inflate(R.layout.layout_dialog_service, null, false);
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
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.ShareDialogAnim);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            // The width equals the full display width, which together with bottom gravity makes
            // the dialog span the screen edge to edge.
            lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
            lp.dimAmount = 0.5F;
            lp.alpha = 1.0F;
            window.setAttributes(lp);
        }
        setCanceledOnTouchOutside(true);
        bindClickListeners();
    }

    private void bindClickListeners() {
        // The root layout listens for clicks itself, so taps on its empty area close the dialog.
        // Child views that have their own listeners handle their taps first.
        contentView.setOnClickListener(this::onBackgroundClicked);
        contentView.findViewById(R.id.tv_heap).setOnClickListener(this::onHeapClicked);
        contentView.findViewById(R.id.tv_park).setOnClickListener(this::onParkClicked);
        contentView.findViewById(R.id.tv_explain).setOnClickListener(this::onExplainClicked);
        contentView.findViewById(R.id.tv_other).setOnClickListener(this::onOtherClicked);
        contentView.findViewById(R.id.service).setOnClickListener(this::onServiceClicked);
    }

    private void onBackgroundClicked(View v) {
        // 点击背景关闭
        dismiss();
    }

    /**
     * Indices are fixed per handler: heap 0, park 1, explain 2, other 3, service 4. In each
     * handler the listener is called before dismiss.
     */
    private void onHeapClicked(View v) {
        if (listener != null) {
            listener.onItemSelected(0);
        }
        dismiss();
    }

    private void onParkClicked(View v) {
        if (listener != null) {
            listener.onItemSelected(1);
        }
        dismiss();
    }

    private void onExplainClicked(View v) {
        if (listener != null) {
            listener.onItemSelected(2);
        }
        dismiss();
    }

    private void onOtherClicked(View v) {
        if (listener != null) {
            listener.onItemSelected(3);
        }
        dismiss();
    }

    private void onServiceClicked(View v) {
        if (listener != null) {
            listener.onItemSelected(4);
        }
        dismiss();
    }

    public interface ServiceListener {
        void onItemSelected(int index);
    }
}
