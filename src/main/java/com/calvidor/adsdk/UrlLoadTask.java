/*
 * Posted by loadUrlInBackground, it loads one URL into the popup's WebView when the view's thread
 * runs it.
 */
package com.calvidor.adsdk;

final class UrlLoadTask implements Runnable {
	private final String url;
	private AdPopupView adPopup;

	UrlLoadTask(AdPopupView adPopup, String url) {
		this.adPopup = adPopup;
		this.url = url;
	}

	public final void run() {
		this.adPopup.webView.loadUrl(this.url);
	}
}
