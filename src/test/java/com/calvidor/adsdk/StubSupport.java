package com.calvidor.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.StubAdServer;

/** Starts the stand-in ad server once and points the library's settings at it. */
final class StubSupport {

	private static StubAdServer server;

	static synchronized StubAdServer server() throws Exception {
		if (server == null) {
			server = new StubAdServer(new File("stubs"), 0);
		}
		return server;
	}

	/** Resets the stand-in and the library's shared state, then gives the host's meta-data. */
	static StubAdServer start(String publisherId) throws Exception {
		StubAdServer s = server();
		s.reset();
		AdConfig.shownPriorities.clear();
		AdConfig.setPublisherId(null);
		AdConfig.setTestMode(false);
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putString(AdConfig.SERVER_URL_KEY, s.adUrl());
		if (publisherId != null) {
			info.metaData.putString(AdConfig.PUBLISHER_ID_KEY, publisherId);
		}
		return s;
	}

	/** Counts what an AdwoAdView tells its listener. */
	static final class Events implements AdListener {
		volatile int received;
		volatile int failed;
		volatile int failedRefresh;

		public void onReceiveAd(AdwoAdView view) {
			received++;
		}

		public void onFailedToReceiveAd(AdwoAdView view) {
			failed++;
		}

		public void onFailedToReceiveRefreshedAd(AdwoAdView view) {
			failedRefresh++;
		}
	}

	/**
	 * A shown activity: a view set as its content becomes visible and asks for an ad. Robolectric's
	 * window manager leaves the window hidden; it is shown as a device's would show it.
	 */
	static Activity host() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		showWindow(activity, true);
		return activity;
	}

	/** Shows or hides the activity's window, as the window manager does. */
	static void showWindow(Activity activity, boolean shown) {
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, shown));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, its clock keeping pace with the real one, until the condition holds,
	 * for at most ten seconds.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
