/*
 * Posted by AdView.onClickEnd: it hides the spinner, shows the GIF and clears downloading. If
 * gifView is null the exception is swallowed, leaving downloading set.
 */
package com.calvidor.adsdk;

import android.view.View;

final class ShowContentThread extends Thread {
    private AdView adView;

    ShowContentThread(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {

        try {
            adView.progressBar.setVisibility(View.INVISIBLE);
            adView.gifView.setVisibility(View.VISIBLE);
            adView.downloading = false;

        } catch (Exception e) {

        }
    }

}
