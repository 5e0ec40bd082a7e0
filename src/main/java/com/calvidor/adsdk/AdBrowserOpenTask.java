package com.calvidor.adsdk;

import android.app.Activity;

/**
 * Runnable that hands an image URL and activity to the host client's adView for download, so the
 * call can be posted and run later.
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
		this.host.adView.downloadImage(url, activity);
	}

}
