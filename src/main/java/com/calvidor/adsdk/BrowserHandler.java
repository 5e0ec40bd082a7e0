package com.calvidor.adsdk;

import android.os.Handler;
import android.os.Message;

final class BrowserHandler extends Handler {
	private AdwoAdBrowserActivity browser;

	BrowserHandler(AdwoAdBrowserActivity activity) {
		browser = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// Message 1 sets the static close flag, then asks the browser's ad view for a new ad.
		case 1:
			AdwoAdBrowserActivity.closeAllowed = true;
			browser.adView.requestAd();
			break;
		}

		super.handleMessage(msg);
	}
}
