package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Message;

final class SplashHandler extends Handler {
	private AdwoSplashAdActivity splash;

	SplashHandler(AdwoSplashAdActivity activity) {
		this.splash = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// Message 1 sets the static close flag and restarts the splash view's refresh timer.
		case 1:
			AdwoSplashAdActivity.closeAllowed = true;
			splash.adView.updateRefreshTimer(true);
			break;
		}

		super.handleMessage(msg);
	}
}
