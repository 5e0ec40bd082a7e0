/*
 * Callbacks AdFetchTask invokes on its worker thread with a fetched ad or a failure.
 */
package com.calvidor.adsdk;

public interface SplashAdListener {

	public void onReceiveAd(FSAd ad);

	public void onFailedToReceiveAd();

}
