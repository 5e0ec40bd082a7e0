/*
 * Callbacks that bracket the handling of an ad click: start, then end.
 */
package com.calvidor.adsdk;

interface ClickListener {
    void onClickStart();
    void onClickEnd();
}
