package com.calvidor.adsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a single advertisement. Contains text, image, and
 * redirect information.
 *
 */
final class AdInfo {

	protected int priority = -1;
	/** The ad's title text. */
	protected String title = null;
	/** The URL of the ad. */
	protected String targetUrl = null;
	/** The URL of the ad Image. */
	protected String imageUrl = null;
	
	protected byte type;
	
	protected List<String> clickTrackers = new ArrayList<String>();
	protected List<String> impressionTrackers = new ArrayList<String>();
	/** A unique key, also compared in equals. */
	protected String uniqueKey = null;
	
	Context context;

	/** The view that shows this ad. */
	ClickListener clickListener;

	/**
	 * Parses ad data and returns an AdInfo object, or null if it has neither
	 * a usable title nor a usable image URL.
	 */
	public static AdInfo parse(Context context, byte[] response_data) {
		AdInfo p = AdResponseParser.parseAdData(response_data);
		if (p == null) {
			return null;
		}
		p.context = context;
		// Rejects an ad with neither title nor image URL, and any ad whose title or image URL is
		// empty.
		if (p.title == null && p.imageUrl == null) {

			return null;
		}
		if (p.title != null && p.title.length()==0) {
			return null;
		}
		if (p.imageUrl != null && p.imageUrl.length()==0) {
			return null;
		}
		Log.d("Acme SDK", "Get an ad from Acme servers.");
		return p;
	}

	public AdInfo() {
	}


	/**
	 * Opens the ad destination URL in a separate thread, if there is one.
	 */
	protected final void openTarget() {
		// Without a target URL a click does nothing; otherwise the redirect runs on its own
		// thread.
		if (targetUrl == null) {
			return;
		}
		new ClickRedirectThread(this).start();
	}

	/** Returns the ad's title text. */
	public final String getTitle() {
		return title;
	}

	public final String getImageUrl() {
		return imageUrl;
	}


	/** Returns a String representation of this AdInfo. */
	public final String toString() {
		return title;
	}

	/** Implements equals for {@linkplain AdInfo}. */
	public final boolean equals(Object o) {
		// Equal when any one of title, image URL or uniqueKey matches, so two ads with the same
		// title are equal whatever their other fields.
		if (o instanceof AdInfo) {
			AdInfo other = (AdInfo) o;
			if (this.title != null && other.title != null
					&& this.title.equals(other.title)) {
				return true;
			}
			if (this.imageUrl != null && other.imageUrl != null
					&& this.imageUrl.equals(other.imageUrl)) {
				return true;
			}
			if(this.uniqueKey!=null&& other.uniqueKey!=null
					&& this.uniqueKey.equals(other.uniqueKey)){
				return true;
			}
		}
		return false;
	}

	/** Implements hashCode for AdInfo */
	public final int hashCode() {
		// Ads that share any one of title, image URL or uniqueKey are equal, so no field can give
		// the hash: all ads hash alike.
		return 0;
	}
}
