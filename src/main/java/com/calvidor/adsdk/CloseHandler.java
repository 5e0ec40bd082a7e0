/*
 * Closes the popup when it receives a message whose what is 2. It finishes the host activity and
 * fades the popup out over 200 ms, and it ignores all other message codes.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;

final class CloseHandler extends Handler {
	private AdPopupView adPopup;

	CloseHandler(AdPopupView adPopup) {
		this.adPopup = adPopup;
	}

	/**
	 * Nothing happens if the activity has already been collected.
	 */
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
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
}
