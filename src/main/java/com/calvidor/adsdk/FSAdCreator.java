/*
 * Rebuilds FSAd objects from a Parcel, reading the fields in exactly the order FSAd.writeToParcel
 * writes them; a change to either side must be mirrored in the other.
 */
package com.calvidor.adsdk;

import android.os.Parcel;
import android.os.Parcelable;

final class FSAdCreator implements Parcelable.Creator {
	public FSAd createFromParcel(Parcel in) {
		FSAd result = new FSAd();
		result.adId = in.readInt();
		result.title = in.readString();
		result.clickUrl = in.readString();
		result.imageUrl = in.readString();
		result.adType = in.readByte();
		result.contentId = in.readString();
		result.landingUrl = in.readString();
		return result;
	}

	public FSAd[] newArray(int size) {
		return new FSAd[size];
	}
}
