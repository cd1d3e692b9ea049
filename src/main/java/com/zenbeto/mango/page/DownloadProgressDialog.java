/*
 * Shows a non-cancelable, centered dialog with a progress bar and a text label that callers
 * refresh through updateProgress. The layout is inflated and both child views are looked up once
 * in the constructor, so updateProgress works even before show. onCreate only attaches that layout
 * and sizes the window, and detaching drops the layout reference.
 */
package com.zenbeto.mango.page;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbeto.mango.R;

public class DownloadProgressDialog extends AlertDialog {

    private LinearLayout contentView;
    private ProgressListener listener;

    private ProgressBar progressBar;
    private TextView progressText;

    public DownloadProgressDialog(Context context, ProgressListener listener) {
        super(context, R.style.AppCompatDialog_Transparent);
        this.listener = listener;

        // The context must be an Activity, because the cast fails for any other Context. The view
        // is inflated without a parent and attached later in onCreate.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
        contentView = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_update_progress, null, false);

        progressBar = (ProgressBar) contentView.findViewById(R.id.update_progress_dialog_progress_progress);
        progressText = (TextView) contentView.findViewById(R.id.update_progress_dialog_tv_progress);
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
            // The window takes 90% of the display width, truncated: a 1080 px display gives 972
            // px.
            lp.width = (int) ((double) window.getWindowManager().getDefaultDisplay().getWidth() * 0.9D);
            lp.dimAmount = 0.5F;
            lp.alpha = 1.0F;
            window.setAttributes(lp);
        }
        setCanceledOnTouchOutside(false);
        // Neither back nor outside touches close it, so the caller has to dismiss it.
        setCancelable(false);
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        Context context = getContext();
        // For progress 42 the label reads the resource string followed by " 42 %".
        String progressString = context.getString(R.string.dialog_download_progress) + " " + progress + " %";
        progressText.setText(progressString);
    }

    public interface ProgressListener {
        void onCompleted();
    }
}
