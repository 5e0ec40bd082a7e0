/*
 * Web browser screen for ads: onCreate reads display options from the intent extras, builds an
 * AdPopupView with one of three transition names chosen at random, and loads the "url" extra or a
 * fixed fallback page. The static closeAllowed flag, cleared in onCreate, decides in onKeyDown
 * whether Back is passed on, and message 1 reaches the BrowserHandler five seconds after creation.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;

public class AdwoAdBrowserActivity extends Activity {

	AdPopupView adView;
	private static String[]  transitions = {"explode","toptobottom","bottomtotop"};
	static boolean closeAllowed;
	
	private Handler timeoutHandler = new BrowserHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView further down, or the platform
		// throws; this one gives the title bar its progress bar.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Show the page load progress in the title bar
        setProgressBarVisibility(true);

        long transitionTime = 600;
        boolean shouldMakeOverlayTransparent = false;
        int shouldResizeOverlay = 0;
        boolean shouldShowTitlebar = true;
        boolean shouldEnableBottomBar = true;
        Bundle bundle = getIntent().getExtras();
        // With extras present, a missing shouldShowTitlebar key yields false, while no extras at
        // all leave it true.
        if (bundle != null) {
        	transitionTime          = bundle.getLong("transitionTime", 600);
        	bundle.getString("overlayTransition");
        	shouldResizeOverlay     = bundle.getInt("shouldResizeOverlay", 0);
        	shouldShowTitlebar      = bundle.getBoolean("shouldShowTitlebar", false);
        	bundle.getString("overlayTitle");
        	bundle.getBoolean("shouldShowBottomBar", true);
        	shouldEnableBottomBar   = bundle.getBoolean("shouldEnableBottomBar", true);
        	shouldMakeOverlayTransparent = bundle.getBoolean("shouldMakeOverlayTransparent", false);
        }
        
        // Math.random() is below 1, so the index is 0, 1 or 2; for example 0.7 * 3 = 2.1 picks
        // "bottomtotop".
        int random_index  = (int)(Math.random()*3);
        String   transition = transitions[random_index];
        
        adView = new AdPopupView(this, shouldResizeOverlay, transitionTime, transition, shouldShowTitlebar, shouldEnableBottomBar, shouldMakeOverlayTransparent);
        setContentView(adView);
		CookieManager.getInstance().setAcceptCookie(true);

        String uri = getIntent().getStringExtra("url");
        if (uri != null) {
        	adView.loadUrlInBackground(uri);
        } else {
        	adView.loadUrlInBackground("http://www.ads-sdk.example");
        }
        
        // Default setting is that we only allow the close action after a certain timeout 
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Static, so creating this activity also blocks Back in any other live instance.
        closeAllowed = false;
        timeoutHandler.sendEmptyMessageDelayed(1, 5*1000);
		
	}
	
	@Override
	protected void onResume() {
		 super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false without calling super keeps the default Back handling, which would
			// finish the activity, from starting.
			if (closeAllowed) { // Back key pressed
				return super.onKeyDown(keyCode, event);
			} else {
				return false;
			}
		}
		return (super.onKeyDown(keyCode, event));
	}
	
}
