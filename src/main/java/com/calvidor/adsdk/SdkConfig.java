package com.calvidor.adsdk;

/**
 * State that the SDK shares between its requests.
 */
final class SdkConfig {

	/** Sent with picture downloads; AdConfig.setup sets it. */
	static String userAgent;

	/** The ad server's cookie, sent back with picture downloads. */
	static String cookie;

	/** Type 3 (download) ads ask before they open. */
	static boolean confirmDownload = true;
}
