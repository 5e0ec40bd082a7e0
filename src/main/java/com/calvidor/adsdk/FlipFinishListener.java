/*
 * Completes AdFlipTask's flip: when the rotation ends it removes and releases the outgoing banner,
 * clears that reference and records the incoming banner as the view's content.
 */
package com.calvidor.adsdk;

import android.view.animation.Animation;

final class FlipFinishListener implements Animation.AnimationListener {

	private AdFlipTask flip;

	FlipFinishListener(AdFlipTask flip) {
		this.flip = flip;
	}

	public final void onAnimationStart(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
		if (this.flip.outgoing != null) {
			this.flip.adView.removeView(this.flip.outgoing);
			this.flip.outgoing.release();
			this.flip.outgoing = null;
		}
		this.flip.adView.content = this.flip.incoming;
	}

	public final void onAnimationRepeat(Animation animation) {
	}
}
