/*
 * Base dialog fragment that sends messages to itself through a Handler that the subclass creates,
 * with an optional dismiss callback. The handler exists only from onActivityCreated until
 * onDestroy. Both sendMessage overloads silently drop messages outside that window, and onDestroy
 * clears anything still queued.
 */
package com.zenbeto.mango.core.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

/**
 * 对话框Fragment，通过 Handler 收发消息
 */
public abstract class WqDialogFragment extends DialogFragment {

    protected Handler handler;

    public abstract Handler createHandler();

    public abstract void handleMessage(Message msg);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is created here and not in the constructor, so any message sent before this
        // point is discarded.
        handler = createHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending callback and message, so nothing is delivered to
            // a destroyed fragment.
            handler.removeCallbacksAndMessages(null);
        }

        handler = null;
    }

    public void sendMessage(int key, String msg) {
        if (handler != null) {
            Message message = new Message();
            message.what = key;

            Bundle bundle = new Bundle();
            // The text always goes under the key "msg"; the one-argument overload stores an empty
            // string there, so receivers always find the key.
            bundle.putString("msg", msg);

            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    public void sendMessage(int key) {
        if (handler != null) {
            Message message = new Message();
            message.what = key;

            Bundle bundle = new Bundle();
            bundle.putString("msg", "");

            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    public interface DismissListener {
        void onDismissed();
    }

    private DismissListener dismissListener;

    public void setDismissListener(DismissListener dismissListener) {
        // Null is ignored, so once a listener is set this method cannot clear it.
        if (dismissListener != null) {
            this.dismissListener = dismissListener;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the framework has handled the dismissal.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
