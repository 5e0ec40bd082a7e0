/*
 * Background task that fetches one FSAd through FSAdUtil and reports the ad, or its absence, to
 * the util's SplashAdListener. It returns whether an ad arrived.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.os.AsyncTask;

final class AdFetchTask extends AsyncTask<Context, Void, Boolean> {
	private FSAdUtil util;
	private byte adType = 0;
	private boolean preferCached;

	public AdFetchTask(FSAdUtil util, byte type, boolean cached) {
		this.util = util;
		adType = type;
		preferCached = cached;
	}

	@Override
	protected Boolean doInBackground(Context... params) {
		FSAd ad;
		// Only preferCached decides which mode byte is passed to fetchAd. params[0] must be a
		// Context.
		if (this.preferCached) {
			ad = FSAdUtil.fetchAd(params[0], adType, 
					(byte) 3);
		} else {
			ad = FSAdUtil.fetchAd(params[0], adType, 
					(byte) 19);
		}

		if (ad == null) {
			if (util.listener != null) {
				util.listener.onFailedToReceiveAd();
			}
			return false;
		} else {
			if (util.listener != null) {
				util.listener.onReceiveAd(ad);
			}
			return true;
		}
	}
	
}
