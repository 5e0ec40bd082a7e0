/*
 * Delayed action for type 3 ads shown without a dialog: it opens the target and clears
 * downloading.
 */
package com.calvidor.adsdk;

final class StartDownloadThread extends Thread {
	private AdView adView;

	StartDownloadThread(AdView adView) {

		this.adView = adView;
	}

	@Override
	public final void run() {
		adView.ad.openTarget();
		adView.downloading = false;
	}

}
