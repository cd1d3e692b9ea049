package com.zenbeto.mango.core.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * Fragment，通过 Handler 收发消息
 */
public abstract class WqFragment extends Fragment {

    protected Handler handler;

    public abstract Handler createHandler();

    public abstract void handleMessage(Message msg);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = createHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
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

    public void sendErrorMessage(int what, String msg) {
        sendMessage(what, msg);
    }
}
