/*
 * Robolectric checks of AdwoAdView banners against a StubAdServer that StubSupport.start brings up
 * for each case. A banner is built in code or inflated from the banner_host layout, hooked to the
 * shared events listener and set as the host's content. Each case then waits through
 * StubSupport.waitFor and checks the server's recorded requests and hits. AdConfig.shownPriorities
 * is static, and several cases fill it to steer which ad the server sends.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimatedImageDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import stub.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	/**
	 * This is the listener of every banner here; its received, failed and failedRefresh counts are
	 * what the cases wait on and compare.
	 */
	private final StubSupport.Events events = new StubSupport.Events();

	private AdwoAdView banner(Activity host, int refreshInterval) {
		AdwoAdView view = new AdwoAdView(host, "pid-1", 0x202020, 0xFFFFFF, false, refreshInterval);
		view.setListener(events);
		host.setContentView(view);
		return view;
	}

	/** A banner inflated from the tests' layout, which gives the attributes in the app's namespace. */
	private AdwoAdView inflatedBanner() {
		Activity host = StubSupport.host();
		AdwoAdView view = (AdwoAdView) LayoutInflater.from(host).inflate(host.getResources()
				.getIdentifier("banner_host", "layout", host.getPackageName()), null);
		view.setListener(events);
		host.setContentView(view);
		return view;
	}

	/**
	 * This is the condition for waitFor: content stays null until the banner has put up its first
	 * AdView.
	 */
	private static Callable<Boolean> hasContent(final AdwoAdView view) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.content != null;
			}
		};
	}

	@Test
	public void codeMadeBannerShowsTheServedAdAndReportsItsImpression() throws Exception {
		final StubAdServer server = StubSupport.start(null);
		AdwoAdView view = banner(StubSupport.host(), 0);
		StubSupport.waitFor(hasContent(view));
		// The served ad must be attached as the banner's child, visible, and reported once to the
		// listener.
		assertEquals("Calvidor Shoes", view.content.getAd().getTitle());
		assertSame(view, view.content.getParent());
		assertEquals(View.VISIBLE, view.content.getVisibility());
		assertEquals(1, events.received);
		// Here pid comes from the constructor argument. The server's Set-Cookie value, cut at its
		// first semicolon, is kept in SdkConfig.cookie.
		assertEquals("pid-1", server.lastRequest.get("pid"));
		assertTrue(SdkConfig.cookie.startsWith("adsession="));
		// The impression goes out on its own thread, so the tracker hit is waited for rather than
		// checked at once.
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.hits("/track/imp/1") == 1;
			}
		});
	}

	@Test
	public void layoutBannerTakesItsAttributesAndTheManifestPublisherId() throws Exception {
		StubAdServer server = StubSupport.start("manifest-pid");
		AdwoAdView view = inflatedBanner();
		StubSupport.waitFor(hasContent(view));
		// The argument given to StubSupport.start reaches the request as pid when the banner names
		// none. The layout's attributes give test=1 and the two colors checked below.
		assertEquals("manifest-pid", server.lastRequest.get("pid"));
		assertEquals("1", server.lastRequest.get("test"));
		assertEquals(0xFF660000, view.getBackgroundColor());
		assertEquals(0xFFCCCCCC, view.getTextColor());
	}

	@Test
	public void withoutPublisherIdTheListenerHearsOfTheFailure() throws Exception {
		final StubAdServer server = StubSupport.start(null);
		AdwoAdView view = inflatedBanner();
		// With no publisher id from either the layout or StubSupport.start(null), only failed is
		// counted and no AdView is put up.
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.failed == 1;
			}
		});
		assertNull(view.content);
		assertEquals(0, events.received);
	}

	@Test
	public void refreshFlipsInADifferentAdAndRefusesTheSameOne() throws Exception {
		StubSupport.start(null);
		final AdwoAdView view = banner(StubSupport.host(), 0);
		StubSupport.waitFor(hasContent(view));
		final AdView first = view.content;
		view.requestAd();
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Advancing the main looper 100 ms per poll lets the posted work that swaps in the
				// new AdView run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return view.content != first;
			}
		});
		assertEquals("Calvidor Chess for Android", view.content.getAd().getTitle());
		assertNull(first.getParent());
		assertEquals(1, view.getChildCount());

		// All but the shown ad excluded: the server sends it again.
		AdConfig.shownPriorities.add(1);
		AdConfig.shownPriorities.add(3);
		AdConfig.shownPriorities.add(4);
		AdConfig.shownPriorities.add(5);
		AdView second = view.content;
		view.requestAd();
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.failedRefresh == 1;
			}
		});
		// A refused repeat leaves the current AdView in place and is counted as failedRefresh.
		assertSame(second, view.content);
	}

	@Test
	public void noRequestWhileTheScreenIsOffOrTheViewHidden() throws Exception {
		StubAdServer server = StubSupport.start(null);
		Activity host = StubSupport.host();
		AdwoAdView view = banner(host, 0);
		StubSupport.waitFor(hasContent(view));
		// The broadcast reaches the banner's ScreenReceiver once the main looper idles and turns
		// adsEnabled off, so the next requestAd sends nothing.
		host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		view.requestAd();
		host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		view.setVisibility(View.INVISIBLE);
		view.requestAd();
		Thread.sleep(300);
		assertEquals(1, server.hits("/ad"));
	}

	@Test
	public void refreshTimerAsksAtOnceThenEachIntervalOfAtLeast20Seconds() throws Exception {
		StubAdServer server = StubSupport.start(null);
		// With the other ads excluded, the server sends the shown one again and it is refused.
		for (int priority = 2; priority <= 5; priority++) {
			AdConfig.shownPriorities.add(priority);
		}
		Activity host = StubSupport.host();
		// A refreshInterval of 1 lies below the 20-second floor the case's name states, so 1.5 s
		// later still only one request has gone out.
		StubSupport.waitFor(hasContent(banner(host, 1)));
		Thread.sleep(1500);
		assertEquals(1, server.hits("/ad"));
		// With its window hidden, the view stops its timer; shown again, it starts a new one.
		StubSupport.showWindow(host, false);
		StubSupport.showWindow(host, true);
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.failedRefresh == 1;
			}
		});
		assertEquals(2, server.hits("/ad"));
	}

	@Test
	public void screenReceiverLeavesWithTheActivity() throws Exception {
		StubSupport.start(null);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		banner(controller.get(), 0);
		Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Building the banner registers one receiver for screen-off, and destroying the activity
		// must unregister it.
		assertEquals(1, app.getReceiversForIntent(off).size());
		controller.pause().stop().destroy();
		assertEquals(0, app.getReceiversForIntent(off).size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gifPicturePlaysAndIsDownloadedOnce() throws Exception {
		StubAdServer server = StubSupport.start(null);
		// Excluding priorities 1 to 3 makes the server send the ad whose picture is /img/ad4.gif.
		AdConfig.shownPriorities.add(1);
		AdConfig.shownPriorities.add(2);
		AdConfig.shownPriorities.add(3);
		AdwoAdView view = banner(StubSupport.host(), 0);
		StubSupport.waitFor(hasContent(view));
		GifView gif = view.content.gifView;
		assertTrue(((AnimatedImageDrawable) gif.getDrawable()).isRunning());
		// A second AdView for the same ad gets its own GifView, yet takes the picture from
		// AdCache, so the server sees the GIF fetched only once.
		AdView again = new AdView(view.content.getAd(), view.getContext(), 320, 50, 1.0);
		assertNotSame(gif, again.gifView);
		assertTrue(again.gifView.getDrawable() instanceof AnimatedImageDrawable);
		assertEquals(1, server.hits("/img/ad4.gif"));
	}
}
