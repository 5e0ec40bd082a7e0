/*
 * Sets the banner's adsEnabled flag false on a screen-off broadcast and true on a screen-on
 * broadcast; any other action leaves it unchanged.
 */
package com.calvidor.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the view's ad requests while the screen is off.
 */
final class ScreenReceiver extends BroadcastReceiver {

	private AdwoAdView adView;

	ScreenReceiver(AdwoAdView view) {
		this.adView = view;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			adView.adsEnabled = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			adView.adsEnabled = true;
		}
	}
}
