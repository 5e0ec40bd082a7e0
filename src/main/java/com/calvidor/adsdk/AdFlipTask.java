/*
 * Second half of a banner swap: it hides and stops the current content, shows the incoming banner
 * and rotates the container from 90 to 0 degrees about its centre. FlipFinishListener then removes
 * the outgoing banner and makes the incoming one the content.
 */
package com.calvidor.adsdk;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class AdFlipTask implements Runnable {

	AdwoAdView adView;

	AdView incoming;

	AdView outgoing;

	private RotationAxis axis;

	public AdFlipTask(AdwoAdView view, AdView banner, RotationAxis axis) {
		this.adView = view;
		this.incoming = banner;
		this.axis = axis;
	}

	public final void run() {
		this.outgoing = this.adView.content;

		if (this.outgoing != null) {
			// The old banner stops its animation before the new one is shown.
			this.outgoing.setVisibility(View.GONE);
			this.outgoing.stopGif();
		}
		this.incoming.setVisibility(View.VISIBLE);

		float centerX = this.adView.getWidth() / 2.0F;
		float centerY = this.adView.getHeight() / 2.0F;
		// Depth scales with width: a 320-pixel-wide view gives a centre X of 160 and a depth of
		// -128.
		float depthZ = -0.4F * this.adView.getWidth();
		Rotate3dAnimation rotation = new Rotate3dAnimation(
				90.0F, 0.0F, centerX, centerY, 0.0F,
				0.0F, depthZ, false, this.axis);

		rotation.setDuration(500L);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setAnimationListener(new FlipFinishListener(this));

		this.adView.startAnimation(rotation);
	}
}
