/*
 * Splash ad screen: onCreate goes full screen, builds an AdPopupView and fills it from the "FSAd"
 * parcelable extra, registers itself as the view's close callback and fixes the orientation from
 * FSAdUtil.isPortrait(). Any Throwable after the window setup prints its stack trace and finishes
 * the activity. close() ends the activity with result code 998, both when Back is allowed and when
 * called through SplashCloseListener.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class AdwoSplashAdActivity extends Activity implements SplashCloseListener {
	
	AdPopupView adView;
	private static String[]  transitions = {"explode","toptobottom","bottomtotop"};
	static boolean closeAllowed;
	
	private Handler timeoutHandler = new SplashHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window changes come before setContentView below, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
        	
            // Null when the extra is absent; the else branch then loads the fallback page.
            FSAd fsAd = getIntent().getParcelableExtra("FSAd");

            long transitionTime = 600;
            boolean shouldMakeOverlayTransparent = false;
            int shouldResizeOverlay = 0;
            boolean shouldShowTitlebar = true;
            boolean shouldEnableBottomBar = true;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
            	transitionTime               = bundle.getLong("transitionTime", 600);
            	bundle.getString("overlayTransition");
            	shouldResizeOverlay          = bundle.getInt("shouldResizeOverlay", 0);
            	shouldShowTitlebar           = bundle.getBoolean("shouldShowTitlebar", false);
            	bundle.getString("overlayTitle");
            	bundle.getBoolean("shouldShowBottomBar", true);
            	shouldEnableBottomBar        = bundle.getBoolean("shouldEnableBottomBar", true);
            	shouldMakeOverlayTransparent = bundle.getBoolean("shouldMakeOverlayTransparent", false);
            }
            
            int random_index  = (int)(Math.random()*3);
            String   transition = transitions[random_index];
            
            adView = new AdPopupView(this, shouldResizeOverlay, transitionTime, transition, shouldShowTitlebar, shouldEnableBottomBar, shouldMakeOverlayTransparent);
            setContentView(adView);
    		if (fsAd != null ) {
    			if (fsAd.landingUrl != null) {
    				// Also matches "https"; anything else, such as markup beginning with "<", is
    				// handed over as data instead of a URL.
    				if (fsAd.landingUrl.startsWith("http")) {
    					adView.loadUrlInBackground(fsAd.landingUrl);
    				} else {
    					adView.loadDataInBackground(fsAd.landingUrl);
    				}
    			}
    			if (fsAd.imageUrl != null) {
    				adView.setUrl(fsAd.imageUrl);
    			}
		
    		} else {
            	adView.loadUrlInBackground("http://www.ads-sdk.example");
            } 
    		// Hands this activity, as a SplashCloseListener, to the view, which can then call
    		// close().
    		adView.setCallback(this);
            // Default setting is that we only allow the close action after a certain timeout 
            if (FSAdUtil.isPortrait()) {
        		
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
            	
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            // The static flag is cleared here and message 1 goes to the SplashHandler five seconds
            // later; until the flag is set, Back is swallowed.
            closeAllowed = false;
            timeoutHandler.sendEmptyMessageDelayed(1, 5*1000);
   
        }catch (Throwable t) {
	    	 t.printStackTrace();
        	finish();
        	return;
         }
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (closeAllowed) { 
				 // close() sets the result and calls finish() before super sees the key, so the
				 // caller gets 998 rather than the default cancel code.
				 this.close();
				return super.onKeyDown(keyCode, event);
			} else {
				return false;
			}
		}
		return (super.onKeyDown(keyCode, event));
	}
	
	
	@Override
	public final void close() {
        setResult(998);
        finish();
    }
	
}
