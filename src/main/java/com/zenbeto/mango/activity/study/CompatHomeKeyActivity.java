/*
 * Base screen for video pages that tells a Home press apart from other ways of leaving: on stop,
 * the shared video player is paused after Home and stopped otherwise, and it resumes on restart. A
 * HomeKeyWatcher is registered in initData and on each restart, and unregistered on each stop, so
 * registrations stay paired.
 */
package com.zenbeto.mango.activity.study;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.pelmebex.video.VideoPlayerManager;
import com.zenbeto.mango.core.component.activity.WqUmengTouchActivity;

public abstract class CompatHomeKeyActivity extends WqUmengTouchActivity {

	private HomeKeyWatcher homeKeyWatcher;
	private boolean homeKeyPressed;

	@Override
	protected void initData(@Nullable Bundle savedInstanceState) {
		homeKeyWatcher = new HomeKeyWatcher(this);
		homeKeyWatcher.setOnHomePressedListener(this::onHomeKeyPressed);
		homeKeyPressed = false;
		homeKeyWatcher.register();
		initContent(savedInstanceState);
	}

	private void onHomeKeyPressed() {
		homeKeyPressed = true;
	}

	@Override
	protected void onStop() {
		if (homeKeyPressed) {
			VideoPlayerManager.getInstance().pause();
		} else {
			VideoPlayerManager.getInstance().stop();
		}
		super.onStop();
		homeKeyWatcher.unregister();
	}

	@Override
	protected void onRestart() {
		if (homeKeyWatcher != null) {
			homeKeyWatcher.register();
		}
		// Cleared on return, so a later stop without a Home press stops the player instead of
		// pausing it.
		homeKeyPressed = false;
		super.onRestart();
		VideoPlayerManager.getInstance().resume();
	}

	@Override
	public void onBackPressed() {
		if (VideoPlayerManager.getInstance().handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	protected abstract void initContent(Bundle savedInstanceState);

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}
}
