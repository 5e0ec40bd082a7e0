package com.calvidor.adsdk;

/**
 * Applications can set a listener to get notified on certain events that occur in their AdwoAdView object.
 */
public interface AdListener { 

	/**
	 * Called when an ad request loaded an ad.
	 */
	public void onReceiveAd(AdwoAdView adwoAdView);
	
	/**
	 * Called when an ad request failed.
	 */
	public void onFailedToReceiveAd(AdwoAdView adwoAdView);
	
	/**
	 * Called when an ad request failed to refresh.
	 */
	public void onFailedToReceiveRefreshedAd(AdwoAdView adwoAdView);

}
