/*
 * Callback to close a splash screen; AdwoSplashAdActivity finishes with result 998.
 */
package com.calvidor.adsdk;

interface SplashCloseListener {
	void close();
}
