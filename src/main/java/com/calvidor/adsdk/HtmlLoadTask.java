/*
 * Posted by loadDataInBackground, it loads an HTML string into the popup's WebView as UTF-8
 * text/html, with no base URL or history URL.
 */
package com.calvidor.adsdk;

final class HtmlLoadTask implements Runnable {
	private final String html;
	private AdPopupView adPopup;

	HtmlLoadTask(AdPopupView adPopup,String html) {
		this.adPopup = adPopup;
		this.html = html;
	}

	public final void run() {
		this.adPopup.webView.loadDataWithBaseURL(null, this.html, "text/html",
				"utf-8", null);
	}
}
