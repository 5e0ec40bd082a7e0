/*
 * Timer task that asks the AdwoAdView for a new ad on each run.
 */
package com.calvidor.adsdk;

import java.util.TimerTask;

final class AdRefreshTask extends TimerTask {

	private AdwoAdView adView;

	AdRefreshTask(AdwoAdView view) {
		this.adView = view;
	}

	public final void run() {
		this.adView.requestAd();
	}
}
