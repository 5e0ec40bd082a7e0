package com.calvidor.adsdk;

/**
 * Fixed settings of the SDK: timeouts, the carrier proxies, the overlay banner sizes and the ad
 * server's default address.
 */
final class AdConfig {

	/** Connect and read timeout of every request, in milliseconds. */
	static final int timeoutMillis = 20000;

	/** HTTP proxy of the cmwap and uniwap/3gwap networks (port 80). */
	static final byte[] proxyHostBytes = "10.0.0.172".getBytes();

	/** HTTP proxy of the ctwap network (port 80). */
	static final byte[] proxyHostBytesC = "10.0.0.200".getBytes();

	/** Banner sizes in pixels for the size indexes 5 to 9, one per screen width. */
	static final int[] overlayWidths = { 240, 320, 480, 640, 720 };
	static final int[] overlayHeights = { 38, 50, 75, 100, 112 };

	/** Used when the host's manifest names no ad server. */
	static final String serverUrl = "http://ads-sdk.example/ad";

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
}
