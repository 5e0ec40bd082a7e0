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
		// Message 1 sets the static close flag, then shows the browser's control bar and close button.
		case 1:
			AdwoAdBrowserActivity.closeAllowed = true;
			browser.adView.showControlBar();
			break;
		}

		super.handleMessage(msg);
	}
}
