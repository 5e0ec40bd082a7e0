/*
 * Robolectric checks of AdwoAdBrowserActivity, started by open() with the page address in its
 * "url" extra. route() hands a link straight to the WebView's WebViewClient, as if the page had
 * followed it. The cases then check what the activity does with that link: load it in place, save
 * a download to external storage, or start another app's intent. The first case also checks that
 * the back key closes the browser only once five seconds have passed.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stub.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	private static AdwoAdBrowserActivity open(String url) {
		return Robolectric.buildActivity(AdwoAdBrowserActivity.class,
				new Intent().putExtra("url", url)).setup().get();
	}

	private static boolean route(AdwoAdBrowserActivity browser, String url) {
		WebView web = browser.adView.webView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// True means the client took the link itself rather than letting the WebView load it
		// unaided.
		return client.shouldOverrideUrlLoading(web, url);
	}

	@Test
	public void browserLoadsTheUrlAndAllowsClosingAfterFiveSeconds() throws Exception {
		StubAdServer server = StubSupport.start(null);
		final String url = server.base() + "/files/page.html";
		final AdwoAdBrowserActivity browser = open(url);
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return url.equals(shadowOf(browser.adView.webView).getLastLoadedUrl());
			}
		});
		assertFalse(browser.adView.webView.getSettings().getAllowFileAccess());
		String link = server.base() + "/files/page.html#more";
		// A link on the same site is taken over and loaded by the browser's own WebView.
		assertTrue(route(browser, link));
		assertEquals(link, shadowOf(browser.adView.webView).getLastLoadedUrl());
		assertEquals(1, server.hits("/files/page.html"));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// During the first five seconds back is not handled and view 300 stays GONE. After the
		// main looper advances five seconds, view 300 shows and back is handled.
		assertFalse(browser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.GONE, browser.findViewById(300).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, browser.findViewById(300).getVisibility());
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}

	@Test
	public void apkAndImageLinksAskForStorageThenSaveWithANotification() throws Exception {
		StubAdServer server = StubSupport.start(null);
		// With no external storage, each download link, whether an APK or a picture, must show the
		// "无 SD 卡" (no SD card) dialog and fetch nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AdwoAdBrowserActivity browser = open(server.base() + "/files/page.html");
		final File saved = new File(Environment.getExternalStorageDirectory(), "adwo/app.apk");
		for (String link : new String[] { "/files/app.apk", "/img/ad1.png" }) {
			// The dialog is kept so the wait can tell when a new one appears.
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(route(browser, server.base() + link));
			StubSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != before;
				}
			});
			assertEquals("无 SD 卡", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		assertEquals(0, server.hits("/files/app.apk") + server.hits("/img/ad1.png"));
		assertFalse(saved.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(route(browser, server.base() + "/files/app.apk"));
		// Once storage is mounted, the APK is fetched on another thread. The single notification
		// marks that the save is done, after which the file has the served file's size.
		final NotificationManager notifications = (NotificationManager) browser
				.getSystemService(Context.NOTIFICATION_SERVICE);
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notifications).size() == 1;
			}
		});
		assertEquals(new File("stubs/app.apk").length(), saved.length());
		// The server answers /img/ad1.png with the bytes of stubs/banner.png, which the length
		// compared below relies on.
		final File image = new File(Environment.getExternalStorageDirectory(), "adwo/ad1.png");
		assertTrue(route(browser, server.base() + "/img/ad1.png"));
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.length() == new File("stubs/banner.png").length();
			}
		});
	}

	@Test
	public void linksToAppsOpenTheirIntents() throws Exception {
		AdwoAdBrowserActivity browser = open("http://ads-sdk.example/");
		// tel: links open the dialer with the number, and market: links pass through as data. A
		// .mp4 link opens in a new task with the type from AdConfig.getMimeType.
		assertTrue(route(browser, "tel:4005550123"));
		Intent dial = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4005550123", dial.getDataString());
		assertTrue(route(browser, "market://details?id=com.calvidor.chess"));
		assertEquals("market://details?id=com.calvidor.chess",
				shadowOf(browser).getNextStartedActivity().getDataString());
		assertTrue(route(browser, "http://media.example/clip.mp4"));
		Intent media = shadowOf(browser).getNextStartedActivity();
		assertEquals("video/mp4", media.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, media.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
