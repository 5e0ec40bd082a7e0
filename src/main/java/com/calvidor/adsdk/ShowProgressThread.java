/*
 * Posted by AdView.onClickStart to show the spinner. Any exception, such as from a null progress
 * bar, is ignored.
 */
package com.calvidor.adsdk;

import android.view.View;

final class ShowProgressThread extends Thread {
    private AdView adView;

    ShowProgressThread(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {

        try {
            adView.progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

}
