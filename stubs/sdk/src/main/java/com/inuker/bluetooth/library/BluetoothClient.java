// Stand-in for BluetoothKit (not served by any registry): reports the platform BluetoothAdapter's state
// changes (ACTION_STATE_CHANGED) to the registered listeners.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only state listening is imitated here. Unlike BluetoothKit, there is no search, connect or
 * unregisterBluetoothStateListener, and the single receiver on the application context is never
 * unregistered.
 */
public class BluetoothClient {

    private final Context context;
    private final List<BluetoothStateListener> listeners = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Calls listener.onBluetoothStateChanged(true) when the adapter turns on and (false) when it turns off. */
    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        for (BluetoothStateListener l : listeners) {
                            l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                        }
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }
}
