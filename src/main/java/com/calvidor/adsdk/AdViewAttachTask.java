package com.calvidor.adsdk;

import android.util.Log;
import android.view.View;

import java.util.List;

final class AdViewAttachTask implements Runnable {
	private AdLoaderThread loader;

	private final int visibility;

	private final boolean firstAd;

	private final AdView banner;

	AdViewAttachTask(AdLoaderThread loader, AdView banner, int visibility, boolean firstAd) {
		this.loader = loader;
		this.banner = banner;
		this.visibility = visibility;
		this.firstAd = firstAd;
	}

	/**
	 * Runs on the UI thread. A visible banner is animated in; a hidden view just records it as
	 * content.
	 */
	public final void run() {
		try {
			this.loader.adView.addView(this.banner);
			if (this.visibility == View.VISIBLE) {
				this.banner.startGif();
				// The first ad is attached directly and later ones are flipped in.
				if (this.firstAd) {
					this.loader.adView.switchContent(this.banner);
				} else {
					this.loader.adView.startRotation(this.banner);
				}
			} else {
				this.loader.adView.content = this.banner;
			}
		} catch (Exception e) {
			Log.e("Adwo SDK", e.toString());
		} finally {
			// loaded is cleared even when attaching throws.
			this.loader.adView.loaded = false;
		}

		// Report the impression of new ad
		if (this.banner != null) {
			// Impressions are reported after the attach attempt, whether or not it succeeded.
			List<String> impUrls = this.banner.getAd().impressionTrackers;
			if (impUrls != null) {
				int len = impUrls.size();
				if (len == 0)
					return;

				for (int i = 0; i < len; i++) {
					String impUrl = impUrls.get(i);
					AdConfig.reportImpression(impUrl);
				}
			}
		}
	}
}
