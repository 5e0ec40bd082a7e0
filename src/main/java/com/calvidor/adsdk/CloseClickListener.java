/*
 * Handles a tap on the popup's close image. It first tells the registered SplashCloseListener to
 * close, then finishes the host activity and starts a 200 ms fade-out on the popup.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;

final class CloseClickListener implements OnClickListener {
	// Callback for the close button
	private AdPopupView adPopup;

	CloseClickListener(AdPopupView adPopup) {
		this.adPopup = adPopup;
	}

	/**
	 * The callback runs even when the activity has already been collected, because only the finish
	 * and the fade need the activity.
	 */
	public final void onClick(View v) {
		if ( this.adPopup.callback != null) {
			this.adPopup.callback.close();
		}
		Activity a = this.adPopup.activityRef.get();
		if (a == null) {
			return;
		}
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		fadeOut.setDuration(200L);
		a.finish();
		this.adPopup.startAnimation(fadeOut);
	}
}
