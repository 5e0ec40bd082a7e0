/*
 * Robolectric checks of what opens after a tap on a banner, or after a ClickRedirectThread is run
 * by hand. tapBanner shows the first ad the server sends and taps it, and nextStarted then waits
 * for the host's next started intent. click() builds a bare AdInfo of a given type whose targetUrl
 * is a temporary file holding the payload. The thread reads that payload as the click URL's
 * answer, and click() returns the intent it started on the host.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class ClickTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Shows the first ad the server sends and taps it; returns the host's shadow. */
	private static ShadowActivity tapBanner(final AdwoAdView[] shown) throws Exception {
		Activity host = StubSupport.host();
		final AdwoAdView view = new AdwoAdView(host, "pid-1", 0x202020, 0xFFFFFF, false, 0);
		host.setContentView(view);
		shown[0] = view;
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.content != null;
			}
		});
		// Down, move and up at the same point within 50 ms count as a tap.
		long t = SystemClock.uptimeMillis();
		view.content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, 5, 0));
		view.content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		return shadowOf(host);
	}

	private static Intent nextStarted(final ShadowActivity host) throws Exception {
		final Intent[] started = new Intent[1];
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each call yields the
				// next one or null.
				started[0] = host.getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** On a screen 360 wide, the 320-wide banner stands 20 from its parent's left edge. */
	@Test
	@Config(qualifiers = "w360dp")
	public void tapOnALinkAdOpensTheBrowserTracksTheClickAndExcludesTheAd() throws Exception {
		final StubAdServer server = StubSupport.start(null);
		AdwoAdView[] shown = new AdwoAdView[1];
		Intent intent = nextStarted(tapBanner(shown));
		assertEquals(AdwoAdBrowserActivity.class.getName(), intent.getComponent().getClassName());
		// The browser is sent the server's /clk link with p0=1 and a p1 made of exactly 14 digits.
		assertTrue(intent.getStringExtra("url").matches(
				java.util.regex.Pattern.quote(server.base() + "/clk?p0=1&p1=") + "\\d{14}"));
		StubSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.hits("/track/click/1") > 0;
			}
		});
		// After the click, the next ad request lists priority 1 as excluded, and the click tracker
		// was hit only once.
		shown[0].requestAd();
		Thread.sleep(300);
		assertEquals("[1]", server.lastRequest.get("excluded"));
		assertEquals(1, server.hits("/track/click/1"));
	}

	@Test
	public void tapOnADownloadAdAsksFirstThenOpensTheFile() throws Exception {
		StubAdServer server = StubSupport.start(null);
		// With priority 1 excluded the server sends a download ad. Since SdkConfig.confirmDownload
		// starts true, the tap shows a dialog and starts nothing until its positive button is
		// pressed.
		AdConfig.shownPriorities.add(1);
		ShadowActivity host = tapBanner(new AdwoAdView[1]);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(host.getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent intent = nextStarted(host);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.base() + "/files/app.apk", intent.getDataString());
	}

	/** Runs a click of the given type whose click URL answers the payload. */
	private Intent click(int type, String payload) throws Exception {
		Activity host = StubSupport.host();
		File answer = folder.newFile();
		Files.write(answer.toPath(), payload.getBytes(StandardCharsets.UTF_8));
		AdInfo ad = new AdInfo();
		ad.type = (byte) type;
		// A file: URI lets the click thread fetch the payload without the stub server.
		ad.targetUrl = answer.toURI().toString();
		ad.context = host;
		// Calling run() rather than start() keeps the work on this thread, so the intent has been
		// started when it returns.
		new ClickRedirectThread(ad).run();
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void clickPayloadsWithSeparatorsFillTheirIntents() throws Exception {
		// Type 8 dials the payload, and type 10 is a search query. Type 9 turns "lat|lon" into a
		// maps query lat(lon) at zoom 22, so 39.9|116.4 gives q=39.9(116.4)&z=22.
		assertEquals("tel:4005550123", click(8, "4005550123").getDataString());
		assertEquals("http://maps.google.com/maps?q=39.9(116.4)&z=22", click(9, "39.9|116.4").getDataString());
		assertEquals("running shoes", click(10, "running shoes").getStringExtra(SearchManager.QUERY));
		// SMS and mail split only at their first separators. 10086|hello|there gives number 10086
		// and body hello|there, and the mail payload gives address, subject, then text with its
		// later separator kept.
		Intent sms = click(12, "10086|hello|there");
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("hello|there", sms.getStringExtra("sms_body"));
		Intent mail = click(13, "a@b.example|Hi|Text|more");
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "a@b.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text|more", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("message/rfc822", mail.getType());
	}

	@Test
	public void clickPayloadsWithoutSeparatorsAreTheirFirstPart() throws Exception {
		// With no separator the whole payload is the first part, and the later parts are empty or
		// absent. Beijing gives q=Beijing()&z=22, and the SMS has no body.
		assertEquals("http://maps.google.com/maps?q=Beijing()&z=22", click(9, "Beijing").getDataString());
		Intent sms = click(12, "10086");
		assertEquals("smsto:10086", sms.getDataString());
		assertNull(sms.getStringExtra("sms_body"));
		assertArrayEquals(new String[] { "a@b.example" },
				click(13, "a@b.example").getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void linkClickWithoutTheBrowserActivityOpensTheSystemBrowser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With the browser activity gone from the package, a link click falls back to an implicit
		// browsable VIEW intent on the target URL, here the temporary file's URI.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, AdwoAdBrowserActivity.class));
		Intent intent = click(1, "");
		assertNull(intent.getComponent());
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue(intent.getDataString().startsWith(folder.getRoot().toURI().toString()));
	}

	@Test
	public void mediaClicksOpenWithTheirTypes() throws Exception {
		// Types 14 and 15 take the MIME type from the link's extension, as AdConfig.getMimeType
		// maps it.
		Intent audio = click(14, "http://media.example/song.mp3");
		assertEquals("audio/mpeg", audio.getType());
		assertEquals("http://media.example/song.mp3", audio.getDataString());
		assertEquals("video/mp4", click(15, "http://media.example/clip.mp4").getType());
		assertEquals("video/3gpp", click(14, "http://media.example/clip.3gp").getType());
		// Type 15 has no audio branch.
		assertNull(click(15, "http://media.example/song.mp3").getAction());
	}
}
