/*
 * Positive button of the download dialog: it posts DownloadConfirmThread to the view 500 ms later,
 * which opens the target and clears downloading.
 */
package com.calvidor.adsdk;

import android.content.DialogInterface;

final class DownloadConfirmListener implements
        DialogInterface.OnClickListener {
    AdView adView;

    DownloadConfirmListener(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        adView.postDelayed(
                new DownloadConfirmThread(this), 500);

    }

}
