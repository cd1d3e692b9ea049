/*
 * Detects the Home key by listening for the system close-dialogs broadcast and reading its reason
 * extra; only the "homekey" reason reaches the listener. setOnHomePressedListener must be called
 * first because it creates the receiver; until then register and unregister do nothing.
 */
package com.zenbeto.mango.activity.study;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {

	private Context context;

	private IntentFilter closeDialogFilter;

	private OnHomePressedListener listener;

	private HomeKeyReceiver receiver;

	public HomeKeyWatcher(Context context) {
		this.context = context;
		closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		this.listener = listener;
		// Each call makes a new receiver, so register and unregister must pair against the same
		// one.
		this.receiver = new HomeKeyReceiver();
	}

	public void register() {
		if (null != receiver) {
			context.registerReceiver(receiver, closeDialogFilter);
		}
	}

	public void unregister() {
		if (null != receiver) {
			context.unregisterReceiver(receiver);
		}
	}

	class HomeKeyReceiver extends BroadcastReceiver {

		final String KEY_REASON = "reason";

		final String REASON_RECENT_APPS = "recentapps";

		final String REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(KEY_REASON);
				if (reason != null) {
					if (listener != null) {
						switch (reason) {
							// Opening recent apps sends the same broadcast with reason
							// "recentapps"; it is ignored, so it counts as leaving without Home.
							case REASON_RECENT_APPS:
								break;
							case REASON_HOME_KEY:
								listener.onHomePressed();
								break;
							default:
								break;
						}
					}
				}
			}
		}

	}

	public interface OnHomePressedListener {
		void onHomePressed();
	}

}
