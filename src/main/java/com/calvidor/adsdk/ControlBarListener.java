package com.calvidor.adsdk;

import android.view.animation.Animation;

/**
 * Listener of the control bar's slide-in in AdPopupView; the view needs nothing done when it runs.
 */
final class ControlBarListener implements Animation.AnimationListener {

	private AdPopupView adPopup;

	ControlBarListener(AdPopupView adPopup) {
		this.adPopup = adPopup;
	}

	public final void onAnimationStart(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
