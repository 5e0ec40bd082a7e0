/*
 * Holds one ad decoded by AdResponseParser.parseAd; fromBytes rejects results with no usable title
 * or image. An ad compares equal to an AdInfo that shares a title, an image URL or a content key.
 * It passes through a Parcel as its number, byte and string fields, which FSAdCreator reads back
 * in the same order.
 */
package com.calvidor.adsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FSAd implements Parcelable {
	
	protected int adId = -1;
	protected String title = null;
	protected String clickUrl = null;
	protected String imageUrl = null;
	protected byte adType;
	protected List<String> imageUrls = new ArrayList<String>();
	protected String contentId = null;
	protected List<String> impressionUrls = new ArrayList<String>();
	protected String landingUrl = null;
	
	/**
	 * Returns null when parsing fails, when both title and imageUrl are absent, or when either one
	 * is present but empty. For example, an empty title is rejected even alongside a valid image
	 * URL.
	 */
	protected static FSAd fromBytes(byte[] aRespData) {
		FSAd result = AdResponseParser.parseAd(aRespData);
		if (result == null)
			return null;
		else {
			if (result.title == null && result.imageUrl == null) {
				return null;
			}
			if (result.title != null && result.title.length() == 0)
				return null;
			if (result.imageUrl != null && result.imageUrl.length() == 0)
				return null;
			
			Log.d("Adwo SDK", "Get an ad from Adwo servers.");
			return result;
		}
		
	}
	
	protected FSAd()
	{
		 
	}

	/**
	 * Besides the ad itself, only AdInfo instances can compare equal. A match on title, on image
	 * URL, or on contentId against uniqueKey is enough.
	 */
	@Override
	public boolean equals(Object aObj) {
		if (aObj == this) {
			return true;
		}
		if (aObj instanceof AdInfo) {
			AdInfo ai = (AdInfo) aObj;
			if (this.title != null && ai.title != null) {
				if (this.title.equals(ai.title)) {
					return true;
				}
			}
			if (this.imageUrl != null && ai.imageUrl != null) {
				if (this.imageUrl.equals(ai.imageUrl)) {
					return true;
				}
			}
			if (this.contentId != null && ai.uniqueKey != null) {
				if (this.contentId.equals(ai.uniqueKey)) {
					return true;
				}
			}
			return false;
		} else
			return false;
	}

	/** Hashes alike with every AdInfo, as an ad may equal any AdInfo that shares one field. */
	@Override
	public int hashCode() {
		return 0;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match FSAdCreator.createFromParcel. imageUrls and impressionUrls are not
	 * written, so a copy read back starts with empty lists.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.adId);
		dest.writeString(this.title);
		dest.writeString(this.clickUrl);
		dest.writeString(this.imageUrl);
		dest.writeByte(this.adType);
		dest.writeString(this.contentId);
		dest.writeString(this.landingUrl);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new FSAdCreator();
}
