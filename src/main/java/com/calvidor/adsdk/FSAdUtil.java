package com.calvidor.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Full-screen ads: the host asks for one with requestAd, hears of it through its
 * SplashAdListener, and shows it with showAd.
 */
public final class FSAdUtil {

	SplashAdListener listener;

	private static boolean portrait = true;

	public FSAdUtil(SplashAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Fetches a full-screen ad in the background; preferCached asks the server for one it has
	 * ready.
	 */
	public void requestAd(Context context, byte adType, boolean preferCached) {
		portrait = context.getResources().getConfiguration().orientation
				!= Configuration.ORIENTATION_LANDSCAPE;
		AdConfig.setup(context);
		new AdFetchTask(this, adType, preferCached).execute(context);
	}

	/**
	 * Shows a received ad in AdwoSplashAdActivity.
	 */
	public static void showAd(Context context, FSAd ad) {
		Intent intent = new Intent(context, AdwoSplashAdActivity.class);
		intent.putExtra("FSAd", ad);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	static FSAd fetchAd(Context context, byte adType, byte kind) {
		byte[] answer = AdConfig.requestAd(context, adType, kind);
		return answer == null ? null : FSAd.fromBytes(answer);
	}

	/** The screen's orientation when the ad was requested, in which the ad is shown. */
	static boolean isPortrait() {
		return portrait;
	}
}
