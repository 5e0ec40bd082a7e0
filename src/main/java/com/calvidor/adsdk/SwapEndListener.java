/*
 * When the outgoing banner's animation ends, posts an AdFlipTask with the same banner and axis to
 * the view's queue, so the flip-in starts only after the first half finishes.
 */
package com.calvidor.adsdk;

import android.view.animation.Animation;

final class SwapEndListener implements Animation.AnimationListener {

	private AdwoAdView adView;

	private final AdView banner;

	private final RotationAxis axis;

	SwapEndListener(AdwoAdView view, AdView banner, RotationAxis axis) {
		this.adView = view;
		this.banner = banner;
		this.axis = axis;
	}

	public final void onAnimationStart(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
		this.adView.post(new AdFlipTask(this.adView, this.banner, this.axis));
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
