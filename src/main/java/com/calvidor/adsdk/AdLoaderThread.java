/*
 * Fetches an AdInfo off the UI thread and either builds a new banner for AdwoAdView or reports
 * failure. A banner is built only when nothing is shown yet or the fetched ad differs from the
 * current one. AdViewAttachTask then attaches it on the UI thread and clears loaded. Every other
 * outcome clears loaded here, so a later request can run.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

final class AdLoaderThread extends Thread {
	AdwoAdView adView;

	AdLoaderThread(AdwoAdView view) {
		adView = view;
	}

	public final void run() {
		try {
			Context context = adView.getContext();
			AdInfo ai = AdConfig.fetchAd(context, AdwoAdView.overlaySizeIndex,
					(byte) 0);

			if (ai != null) {
				synchronized (this) {
					if (this.adView.content == null
							|| !ai.equals(this.adView.content.getAd())) {
						// Taken before attaching, so AdViewAttachTask can show the first ad
						// directly instead of flipping it in.
						boolean firstAd = this.adView.content == null;
						int visibility = AdwoAdView.getVisibilityFor(adView);
						AdView banner = new AdView(ai, context,
								AdwoAdView.getAdWidth(),
								AdwoAdView.getAdHeight(), this.adView
										.getResources().getDisplayMetrics().density);
						banner.setBackgroundColor(this.adView
								.getBackgroundColor());
						banner.setTextColor(this.adView.getTextColor());
						banner.setVisibility(visibility);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								AdwoAdView.getAdWidth(),
								AdwoAdView.getAdHeight());
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						banner.setLayoutParams(params);

						// Listener exceptions are swallowed so a failing callback cannot stop the
						// banner from being posted.
						if (this.adView.listener != null)
							try {
								this.adView.listener.onReceiveAd(this.adView);
							} catch (Exception e) {
							}

						AdwoAdView.handler.post(new AdViewAttachTask(this,
								banner, visibility, firstAd));
					} else {
						this.adView.loaded = false;
						if (this.adView.listener != null)
							try {
								this.adView.listener
										.onFailedToReceiveRefreshedAd(this.adView);
							} catch (Exception e) {
							}
					}
				}
			} else {
				if (this.adView.listener != null)
					try {
						this.adView.listener.onFailedToReceiveAd(this.adView);
					} catch (Exception e) {
						Log.w("Adwo SDK", e.toString());
					}
				this.adView.loaded = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.adView.loaded = false;
		}
	}
}
