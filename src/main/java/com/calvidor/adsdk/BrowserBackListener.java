package com.calvidor.adsdk;

import android.view.View;

/**
 * Click listener that navigates the ad browser back.
 */
final class BrowserBackListener implements View.OnClickListener {
	private AdPopupView adView;
	BrowserBackListener(AdPopupView adView) {
		this.adView = adView;
	}
	
	/**
	 * Goes back
	 */
	public final void onClick(View v) {
		adView.webView.goBack();
	}
}
