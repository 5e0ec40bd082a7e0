/*
 * Tests the full-screen path: FSAdUtil requests an ad from StubAdServer, FSAdUtil.showAd turns it
 * into an intent, and AdwoSplashAdActivity built from that intent loads the landing into its web
 * view. Other tests cover the close button's delay and result code and FSAd's Parcelable round
 * trip. Networked tests begin with StubSupport.start, which resets the server and clears
 * AdConfig.shownPriorities; tests then add priorities there to change which ad, if any, comes
 * back.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {

	/** Hears what FSAdUtil hands over. */
	static final class Received implements SplashAdListener {
		/**
		 * Volatile so the polling in request sees values set by whichever thread calls the
		 * listener.
		 */
		volatile FSAd ad;
		volatile boolean failed;

		public void onReceiveAd(FSAd ad) {
			this.ad = ad;
		}

		public void onFailedToReceiveAd() {
			failed = true;
		}
	}

	/**
	 * Returns null when the failure callback came; waitFor throws if neither callback arrives
	 * within ten seconds.
	 */
	private static FSAd request(boolean preferCached) throws Exception {
		final Received received = new Received();
		new FSAdUtil(received).requestAd(StubSupport.host(), (byte) 1, preferCached);
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return received.ad != null || received.failed;
			}
		});
		return received.ad;
	}

	/**
	 * Robolectric records started activities without launching them, so the intent is taken from
	 * the plain host and used to build the splash activity directly.
	 */
	private static AdwoSplashAdActivity show(FSAd ad) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FSAdUtil.showAd(host, ad);
		Intent intent = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(AdwoSplashAdActivity.class, intent).setup().get();
	}

	@Test
	public void fullScreenAdIsFetchedAndItsLandingUrlShown() throws Exception {
		StubAdServer server = StubSupport.start("pid-fs");
		final FSAd ad = request(false);
		assertEquals("Calvidor Week", ad.title);
		// The kind StubAdServer read from the request: 19 here with preferCached false, while the
		// next test, passing true, expects 3.
		assertEquals("19", server.lastRequest.get("kind"));
		final AdwoSplashAdActivity splash = show(ad);
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ad.landingUrl.equals(shadowOf(splash.adView.webView).getLastLoadedUrl());
			}
		});
	}

	@Test
	public void landingHtmlIsLoadedAsData() throws Exception {
		StubAdServer server = StubSupport.start("pid-fs");
		// With 101 marked as shown, the ad expected is one whose landing is inline HTML rather
		// than a URL.
		AdConfig.shownPriorities.add(101);
		final FSAd ad = request(true);
		assertEquals("3", server.lastRequest.get("kind"));
		final AdwoSplashAdActivity splash = show(ad);
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash.adView.webView).getLastLoadDataWithBaseURL() != null;
			}
		});
		assertEquals("<html><body><h1>Calvidor Night</h1></body></html>",
				shadowOf(splash.adView.webView).getLastLoadDataWithBaseURL().data);
		// HTML goes through loadDataWithBaseURL, so no URL load is recorded.
		assertNull(shadowOf(splash.adView.webView).getLastLoadedUrl());
	}

	@Test
	public void noAdLeftIsAFailure() throws Exception {
		StubSupport.start("pid-fs");
		// With 101 and 102 both shown, the server has no full-screen ad left, so the failure
		// callback fires and request gives null.
		AdConfig.shownPriorities.add(101);
		AdConfig.shownPriorities.add(102);
		assertNull(request(false));
	}

	@Test
	public void closeButtonShowsAfterFiveSecondsAndClosesWithResult998() throws Exception {
		FSAd ad = new FSAd();
		ad.title = "Calvidor Night";
		ad.landingUrl = "<html></html>";
		AdwoSplashAdActivity splash = show(ad);
		View close = closeButton(splash);
		assertEquals(View.GONE, close.getVisibility());
		// Moving the main looper's clock five seconds ahead runs the delayed task that reveals the
		// close button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, close.getVisibility());
		assertFalse(splash.isFinishing());
		close.performClick();
		assertTrue(splash.isFinishing());
		assertEquals(998, shadowOf(splash).getResultCode());
	}

	/** The close button is the content layout's second child, after the web view. */
	private static View closeButton(AdwoSplashAdActivity splash) {
		return ((android.view.ViewGroup) splash.adView.webView.getParent()).getChildAt(1);
	}

	@Test
	public void parcelledAdKeepsItsFields() {
		FSAd ad = new FSAd();
		ad.adId = 101;
		ad.title = "Calvidor Week";
		ad.clickUrl = "http://ads-sdk.example/clk?p0=101";
		ad.imageUrl = "http://ads-sdk.example/img/ad101.png";
		ad.adType = 1;
		ad.contentId = "content-101";
		ad.landingUrl = "http://ads-sdk.example/page.html";
		Parcel parcel = Parcel.obtain();
		ad.writeToParcel(parcel, 0);
		// Rewinding to position 0 lets CREATOR read from the first field written.
		parcel.setDataPosition(0);
		FSAd copy = (FSAd) FSAd.CREATOR.createFromParcel(parcel);
		assertEquals(101, copy.adId);
		assertEquals(ad.title, copy.title);
		assertEquals(ad.clickUrl, copy.clickUrl);
		assertEquals(ad.imageUrl, copy.imageUrl);
		assertEquals(1, copy.adType);
		assertEquals(ad.contentId, copy.contentId);
		assertEquals(ad.landingUrl, copy.landingUrl);
	}
}
