/*
 * Builds a vertical layout with one AdwoAdView banner, registers itself as that banner's
 * AdListener, and at creation asks FSAdUtil for a full-screen ad with itself as the
 * SplashAdListener. Only the full-screen callback acts: it hands a received FSAd to
 * FSAdUtil.showAd, while the banner and failure callbacks do nothing.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

/** What an app using the library does: a banner in its layout and a full-screen ad when one comes. */
public class ExampleHostActivity extends Activity implements AdListener, SplashAdListener {

	/**
	 * Package-private so ExampleRun can poll banner.content.
	 */
	AdwoAdView banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		banner = new AdwoAdView(this, "example-publisher", 0x202020, 0xFFFFFF, false, 0);
		banner.setListener(this);
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		new FSAdUtil(this).requestAd(this, (byte) 1, false);
	}

	public void onReceiveAd(AdwoAdView adView) {
	}

	public void onFailedToReceiveAd(AdwoAdView adView) {
	}

	public void onFailedToReceiveRefreshedAd(AdwoAdView adView) {
	}

	public void onReceiveAd(final FSAd ad) {
		// runOnUiThread keeps showAd on the main thread, whichever thread delivers the callback.
		runOnUiThread(new Runnable() {
			public void run() {
				FSAdUtil.showAd(ExampleHostActivity.this, ad);
			}
		});
	}

	public void onFailedToReceiveAd() {
	}
}
