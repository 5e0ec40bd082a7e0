/*
 * Posted by AdView once the click animation ends: opens the ad target, then clears the view's
 * downloading flag.
 */
package com.calvidor.adsdk;

final class ClickActionThread extends Thread {
    private AdView adView;

    ClickActionThread(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {

        adView.ad.openTarget();
        adView.downloading = false;

    }

}
