/*
 * Handler that passes each message to a WqDialogFragment held only through a weak reference. Once
 * the fragment has been garbage collected, messages are dropped, so pending messages do not keep
 * the fragment alive.
 */
package com.zenbeto.mango.core.fragment;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 继承 {@link Handler}
 * 添加弱引用，避免handler处理消息时fragment不存在导致的空指针
 */
public class DialogFragmentHandler<T extends WqDialogFragment> extends Handler {

    private WeakReference<T> fragment;

    public DialogFragmentHandler(T fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = fragment.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
