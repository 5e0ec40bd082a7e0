package com.calvidor.adsdk;

import android.view.animation.Animation;

/**
 * Listener of the explode (scale) entrance in AdPopupView; the view needs nothing done when it runs.
 */
final class ExplodeListener implements Animation.AnimationListener {

	private AdPopupView adPopup;

	ExplodeListener(AdPopupView adPopup) {
		this.adPopup = adPopup;
	}

	public final void onAnimationStart(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
