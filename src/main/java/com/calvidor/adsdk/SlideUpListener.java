package com.calvidor.adsdk;

import android.view.animation.Animation;

/**
 * Listener of the slide-in from the bottom in AdPopupView; the view needs nothing done when it runs.
 */
final class SlideUpListener implements Animation.AnimationListener {

	private AdPopupView adPopup;

	SlideUpListener(AdPopupView adPopup) {
		this.adPopup = adPopup;
	}

	public final void onAnimationStart(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
