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
		// Message 1 sets the static close flag and shows the splash view's close button.
		case 1:
			AdwoSplashAdActivity.closeAllowed = true;
			splash.adView.showCloseButton(true);
			break;
		}

		super.handleMessage(msg);
	}
}
