/*
 * Passes every touch on the popup's WebView to the popup's GestureDetector, which reports flings
 * back to AdPopupView.onFling. The detector's result becomes the return value, so the WebView
 * handles the touch unless the detector consumed it.
 */
package com.calvidor.adsdk;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

final class GestureTouchListener implements OnTouchListener {
	private AdPopupView adPopup;

	GestureTouchListener(AdPopupView adPopup) {
		this.adPopup = adPopup;
	}

	public boolean onTouch(View v, MotionEvent event) {
		return this.adPopup.gestureDetector.onTouchEvent(event);
	}
}
