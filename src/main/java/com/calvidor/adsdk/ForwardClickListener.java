/*
 * Click handler for the right arrow button that moves the popup's WebView one step forward in its
 * history.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.View.OnClickListener;

final class ForwardClickListener implements OnClickListener {
	private AdPopupView adPopup;

	ForwardClickListener(AdPopupView adPopup) {
		this.adPopup = adPopup;
	}

	public final void onClick(View v) {
		this.adPopup.webView.goForward();
	}
}
