/*
 * Posted by DownloadConfirmListener, so run executes on the view's UI thread. It reaches the view
 * through the listener, opens the ad target and clears downloading.
 */
package com.calvidor.adsdk;

final class DownloadConfirmThread extends Thread {
    private DownloadConfirmListener downloadConfirmListener;

    DownloadConfirmThread(
            DownloadConfirmListener listener) {
        this.downloadConfirmListener = listener;
    }

    @Override
    public final void run() {
        downloadConfirmListener.adView.ad.openTarget();

        downloadConfirmListener.adView.downloading = false;
    }

}
