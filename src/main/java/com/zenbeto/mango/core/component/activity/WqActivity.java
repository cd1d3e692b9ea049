package com.zenbeto.mango.core.component.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenbeto.mango.core.wegdit.loading.LoadingLayout;

/**
 * 页面基类：标题栏 + 页面布局，通过 Handler 收发消息
 */
public abstract class WqActivity extends AppCompatActivity {

    protected Handler handler;

    /**
     * The title view made by createTitleView, or null when the page has none.
     */
    private Object contentView;

    private View rootLayout;

    private View page;

    /**
     * Wraps the page once a page state (loading, error) is first asked for.
     */
    private LoadingLayout pageState;

    private ProgressDialog waitingDialog;

    protected abstract int getLayoutId();

    /**
     * A View returned here is put above the page layout; null means no title bar.
     */
    protected abstract Object createTitleView();

    protected abstract Handler createHandler();

    protected abstract void onMessage(Message msg);

    protected abstract void initData(@Nullable Bundle savedInstanceState);

    /**
     * Pages that track the soft keyboard height through rootLayout return true.
     */
    protected boolean isResizeOnInput() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        contentView = createTitleView();
        if (contentView instanceof View) {
            root.addView((View) contentView);
        }
        page = getLayoutInflater().inflate(getLayoutId(), root, false);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        rootLayout = root;
        setContentView(root);
        handler = createHandler();
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        hideWaiting();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public Object getContentView() {
        return contentView;
    }

    public View getRootLayout() {
        return rootLayout;
    }

    public void sendMessage(int what, String msg) {
        if (handler != null) {
            Message message = new Message();
            message.what = what;
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    public void sendEmptyMessage(int what) {
        sendMessage(what, "");
    }

    /**
     * Closes the waiting dialog, then delivers the message.
     */
    public void sendWaitMessage(int what, String msg) {
        hideWaiting();
        sendMessage(what, msg);
    }

    public void sendEmptyWaitMessage(int what) {
        sendWaitMessage(what, "");
    }

    public void showWaiting() {
        if (isFinishing()) {
            return;
        }
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(this);
            waitingDialog.setMessage("请稍候…");
            waitingDialog.setCancelable(false);
        }
        waitingDialog.show();
    }

    public void hideWaiting() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    public void fadeOutWaiting() {
        hideWaiting();
    }

    private LoadingLayout pageState() {
        if (pageState == null) {
            LinearLayout root = (LinearLayout) rootLayout;
            int index = root.indexOfChild(page);
            root.removeView(page);
            pageState = new LoadingLayout(this);
            pageState.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            root.addView(pageState, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            pageState.showContent();
        }
        return pageState;
    }

    public void showLoading() {
        pageState().showLoading();
    }

    public void showError() {
        pageState().showError();
    }

    public void showPage() {
        pageState().showContent();
    }

    public void setErrorText(String text) {
        pageState().setErrorText(text);
    }

    /**
     * A tap on the error page, for a retry.
     */
    public void setErrorClickListener(View.OnClickListener listener) {
        pageState().setErrorClickListener(listener);
    }
}
