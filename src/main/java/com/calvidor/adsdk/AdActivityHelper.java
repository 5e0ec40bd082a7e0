/*
 * Construction needs a Looper on the calling thread; nothing is kept.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Handler;

final class AdActivityHelper {

	public AdActivityHelper(AdPopupView view, Activity activity) {
		new Handler();
	}
}
