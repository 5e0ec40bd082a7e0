/*
 * Runs ExampleHostActivity end to end under Robolectric against StubAdServer and prints each
 * stage: the banner's ad once its content exists, the full-screen ad taken from the intent the
 * host starts, the URL AdwoSplashAdActivity loads, and what a tap on the banner starts. Each stage
 * polls with StubSupport.waitFor, which idles the main looper between checks and fails after ten
 * seconds, and each needs what the stage before found.
 */
package com.calvidor.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stub.StubAdServer;

/**
 * The start: runs the example host app under Robolectric against the stand-in ad server and
 * prints what it shows. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Null leaves the publisher-id meta-data unset; the host passes "example-publisher" to the
		// banner's constructor instead.
		StubAdServer server = StubSupport.start(null);
		System.out.println("Stand-in ad server: " + server.adUrl());
		final ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(host);
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return host.banner.content != null;
			}
		});
		AdView content = host.banner.content;
		System.out.println("Banner: " + content.getAd().getTitle() + " (type " + content.getAd().type
				+ ", picture " + content.getAd().getImageUrl() + ")");

		// Slot 0 gets the full-screen ad's intent and slot 1 the tap's; an array lets the
		// anonymous callables store them.
		final Intent[] started = new Intent[2];
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so the first one seen is
				// kept rather than read again.
				Intent i = shadow.getNextStartedActivity();
				if (i != null) {
					started[0] = i;
				}
				return started[0] != null;
			}
		});
		FSAd fsAd = started[0].getParcelableExtra("FSAd");
		System.out.println("Full-screen ad: " + fsAd.title + ", landing " + fsAd.landingUrl);
		final AdwoSplashAdActivity splash = Robolectric
				.buildActivity(AdwoSplashAdActivity.class, started[0]).setup().get();
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash.adView.webView).getLastLoadedUrl() != null;
			}
		});
		System.out.println("Full-screen activity loads: " + shadowOf(splash.adView.webView).getLastLoadedUrl());

		// A down and an up at (10, 10), 50 ms apart and sharing downTime t, make one tap on the
		// banner's content view.
		long t = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[1] = shadow.getNextStartedActivity();
				return started[1] != null;
			}
		});
		System.out.println("Tap on the banner starts: " + started[1] + " url=" + started[1].getStringExtra("url"));
	}
}
