package com.calvidor.adsdk;

import android.app.Activity;

/**
 * Runnable that opens the URL through the host client's adView, so the call can be posted and run
 * later.
 */
final class AdBrowserOpenTask implements Runnable {

	private BrowserWebViewClient host;

	private final String url;

	private final Activity activity;

	AdBrowserOpenTask(BrowserWebViewClient client, String url, Activity activity) {
		this.host = client;
		this.url = url;
		this.activity = activity;
	}

	public final void run() {
		this.host.adView.openUrl(url, activity);
	}

}
