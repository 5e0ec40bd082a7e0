package com.calvidor.adsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The SDK's settings and its requests to the ad server. The fixed settings come first: timeouts,
 * the carrier proxies, the overlay banner sizes and the ad server's default address.
 */
final class AdConfig {

	/** Connect and read timeout of every request, in milliseconds. */
	static final int timeoutMillis = 20000;

	/** HTTP proxy of the cmwap and uniwap/3gwap networks (port 80). */
	static final byte[] proxyHostBytes = "10.0.0.172".getBytes();

	/** HTTP proxy of the ctwap network (port 80). */
	static final byte[] ctwapProxyHostBytes = "10.0.0.200".getBytes();

	/** Banner sizes in pixels for the size indexes 5 to 9, one per screen width. */
	static final int[] overlayWidths = { 240, 320, 480, 640, 720 };
	static final int[] overlayHeights = { 38, 50, 75, 100, 112 };

	/** Used when the host's manifest names no ad server. */
	static final String defaultServerUrl = "http://ads-sdk.example/ad";

	/**
	 * Returns the MIME type of a media link by its extension, or null for any other link.
	 */
	static String getMimeType(String url) {
		String u = url.toLowerCase();
		if (u.endsWith(".3gp")) {
			return "video/3gpp";
		} else if (u.endsWith(".mp4")) {
			return "video/mp4";
		} else if (u.endsWith(".mpeg")) {
			return "video/mpeg";
		} else if (u.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (u.endsWith(".wav")) {
			return "audio/x-wav";
		}
		return null;
	}

	static final byte NET_TYPE_DIRECT = 0;
	static final byte NET_TYPE_CMWAP = 1;
	static final byte NET_TYPE_UNIWAP = 2;
	static final byte NET_TYPE_CTWAP = 3;

	/** Manifest meta-data of the host app that give the publisher id and the ad server. */
	static final String PUBLISHER_ID_KEY = "com.calvidor.adsdk.PUBLISHER_ID";
	static final String SERVER_URL_KEY = "com.calvidor.adsdk.SERVER_URL";

	static byte networkType = NET_TYPE_DIRECT;
	static boolean flagMode;
	/** Priorities of the ads whose targets were opened; the server is asked not to send them again. */
	static final List<Integer> shownPriorities = new Vector<Integer>();

	private static String publisherId;
	private static boolean testMode;
	private static String serverUrl = defaultServerUrl;

	static void setPublisherId(String id) {
		publisherId = id;
	}

	static void setTestMode(boolean test) {
		testMode = test;
	}

	/**
	 * Reads the network type and the settings, and sets the user agent.
	 */
	static void setup(Context context) {
		networkType = NET_TYPE_DIRECT;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& info.getExtraInfo() != null) {
			String apn = info.getExtraInfo().toLowerCase();
			if (apn.startsWith("cmwap")) {
				networkType = NET_TYPE_CMWAP;
			} else if (apn.startsWith("uniwap") || apn.startsWith("3gwap")) {
				networkType = NET_TYPE_UNIWAP;
			} else if (apn.startsWith("ctwap")) {
				networkType = NET_TYPE_CTWAP;
			}
		}
		SdkConfig.userAgent = System.getProperty("http.agent");
		String server = getMetaData(context, SERVER_URL_KEY);
		serverUrl = server != null ? server : defaultServerUrl;
	}

	static String getPublisherId(Context context) {
		return getMetaData(context, PUBLISHER_ID_KEY);
	}

	private static String getMetaData(Context context, String key) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return meta == null ? null : meta.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Size index 5 to 9 for a screen whose width (the longer side when landscape) is one of the
	 * overlay widths, 0 for any other screen.
	 */
	static byte getSizeIndex(int width, int height, boolean landscape) {
		int w = landscape ? Math.max(width, height) : Math.min(width, height);
		for (int i = 0; i < overlayWidths.length; i++) {
			if (overlayWidths[i] == w) {
				return (byte) (i + 5);
			}
		}
		return 0;
	}

	/**
	 * Asks the ad server for a banner; null when none came.
	 */
	static AdInfo fetchAd(Context context, byte sizeIndex, byte kind) {
		byte[] answer = requestAd(context, sizeIndex, kind);
		return answer == null ? null : AdInfo.parse(context, answer);
	}

	/**
	 * Posts the request of the given kind (0 a banner, 3 or 19 a full-screen ad) and returns the
	 * server's answer, or null on any failure.
	 */
	static byte[] requestAd(Context context, short position, byte kind) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			Integer[] excluded = shownPriorities.toArray(new Integer[0]);
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			byte[] body = AdResponseParser.buildRequest(kind, (byte) 1,
					(byte) Build.VERSION.SDK_INT, (byte) 23, (byte) 0, false, new byte[0],
					(byte) 0, position, null, null,
					androidId == null ? null : androidId.getBytes("UTF-8"),
					(short) dm.widthPixels, (short) dm.heightPixels, (short) dm.densityDpi,
					(byte) context.getResources().getConfiguration().orientation, networkType,
					null, Locale.getDefault().toString().getBytes("UTF-8"), false, 0, 0,
					(byte) 1, (short) excluded.length, excluded, (short) dm.widthPixels);
			String pid = publisherId != null ? publisherId : getPublisherId(context);
			String url = serverUrl + "?test=" + (testMode ? 1 : 0);
			if (pid != null) {
				url += "&pid=" + URLEncoder.encode(pid, "UTF-8");
			}
			HttpURLConnection conn = (HttpURLConnection) open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			if (SdkConfig.cookie != null) {
				conn.setRequestProperty("Cookie", SdkConfig.cookie);
			}
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			String cookie = conn.getHeaderField("Set-Cookie");
			if (cookie != null) {
				SdkConfig.cookie = cookie.split(";")[0];
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			logError("Ad request failed: " + e);
			return null;
		}
	}

	/** Opens a connection directly or through the carrier's proxy, as the network asks. */
	private static URLConnection open(String url) throws IOException {
		URL u = new URL(url);
		URLConnection conn;
		if (networkType == NET_TYPE_CMWAP || networkType == NET_TYPE_UNIWAP) {
			conn = u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					new String(proxyHostBytes, "utf-8"), 80)));
		} else if (networkType == NET_TYPE_CTWAP) {
			conn = u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					new String(ctwapProxyHostBytes, "utf-8"), 80)));
		} else {
			conn = u.openConnection();
		}
		conn.setConnectTimeout(timeoutMillis);
		conn.setReadTimeout(timeoutMillis);
		return conn;
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			baos.write(buf, 0, n);
		}
		is.close();
		return baos.toByteArray();
	}

	/** Hits a click tracker, off the calling thread. */
	static void trackUrl(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) open(url);
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception e) {
					logError("Tracker failed: " + url);
				}
			}
		}.start();
	}

	/** Reports an impression to its tracker, off the calling thread. */
	static void reportImpression(String url) {
		trackUrl(url);
	}

	static void log(String message) {
		Log.i("Adwo SDK", message);
	}

	static void logError(String message) {
		Log.e("Adwo SDK", message);
	}
}
