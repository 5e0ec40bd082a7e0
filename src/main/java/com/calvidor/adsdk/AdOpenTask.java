/*
 * Runnable that hands a URL and an activity to the browser client's adView for file download, so
 * the call can be posted.
 */
package com.calvidor.adsdk;

import android.app.Activity;

final class AdOpenTask implements Runnable {
	private BrowserWebViewClient host;
	private final String url;
	private final Activity activity;
	AdOpenTask(BrowserWebViewClient client, String url, Activity activity) {
		host = client;
		this.url = url;
		this.activity = activity;
	}
	public final void run() {
		host.adView.downloadFile(url, activity);
	}
}
