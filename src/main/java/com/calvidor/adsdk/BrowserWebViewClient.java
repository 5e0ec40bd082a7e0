/*
 * Decides where each link tapped in the ad's WebView goes. A first pass matches the URL's scheme
 * and suffix: tel, sms, market links and media files go to other apps through intents, while http
 * .apk and image links are passed to worker threads. Other URLs are probed with a GET on a thread
 * of their own to read the Content-Type, then a second pass drops streaming and video targets and
 * loads the rest in the WebView. onPageFinished syncs the popup's back and forward buttons with
 * the history.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class BrowserWebViewClient extends WebViewClient {

	AdPopupView adView;
	
	BrowserWebViewClient(AdPopupView adView) {
		super();
		this.adView = adView;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL itself.
		if (url == null) {
			return true;
		}
		// The WebView must have been created with an Activity context, or this cast throws.
		Activity activity = (Activity)view.getContext();
        
		if (activity == null) {
            return false;
        }

		String contentType = null;
        try {
            Uri uri = Uri.parse(url);

            // ACTION_DIAL only fills in the number; the user still places the call. A missing
            // handler is swallowed and true is still returned, so the WebView never tries to load
            // the tel link.
            if (uri.getScheme().equalsIgnoreCase("tel")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                try {
                    if( activity != null)
                        activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No installed package can handle this intent
                }
                return true;
            } else if (uri.getScheme().equalsIgnoreCase("sms")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    if( activity != null)
                        activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No installed package can handle this intent
                }
                return true;
            } else if ( uri.getScheme().equalsIgnoreCase("market") || 
            		url.toLowerCase().startsWith("http://market.android.com") ||
            		url.toLowerCase().startsWith("https://market.android.com")
            		) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    if( activity != null)
                        activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No installed package can handle this intent
                }
                return true;
            } else if (uri.getScheme().equalsIgnoreCase("http") && 
            		url.toLowerCase().endsWith(".apk")) {   // APK Download
            	// The task gets this client, the URL and the activity, and runs on a new thread,
            	// keeping its work off the UI thread.
            	Thread loaderThread = new Thread(new AdOpenTask(this, url ,activity));
            	loaderThread.start();
            	return true;
            } else if (uri.getScheme().equalsIgnoreCase("http") && 
            		(url.toLowerCase().endsWith(".jpeg") ||
            		url.toLowerCase().endsWith(".gif") ||
            		url.toLowerCase().endsWith(".png") ||
            		url.toLowerCase().endsWith(".jpg") ||
            		url.toLowerCase().endsWith(".bmp")) ) {
            	Thread loaderThread = new Thread(new AdBrowserOpenTask(this, url ,activity));
            	loaderThread.start();
            	return true;
            }  
            
            // Mime type support for Open Intent	            
            else if (url.endsWith(".3gp") || url.endsWith(".mp3") || url.endsWith(".mp4") || url.endsWith(".mpeg") || url.endsWith(".wav")){
        		// These suffixes are compared on the URL as given, so "clip.MP4" does not match
        		// here.
        		Intent openIntent = new Intent(Intent.ACTION_VIEW); 
        		  openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		  
        		// Setting the type along with the data lets the system choose an app by MIME type
        		// as well as by URI.
        		String mime = AdConfig.getMimeType(url);
        		  openIntent.setDataAndType(Uri.parse(url), mime); 
                  try {
                      if( activity != null)
                          activity.startActivity(openIntent);
                  }
                  catch (ActivityNotFoundException e) {
                      // No installed package can handle this intent
                  }
                  return true;
        		
            }

		
			// java.net.URL rejects schemes it has no handler for with MalformedURLException, and
			// the handler below returns false so the WebView loads such links itself.
			final URL locurl = new URL(url);
			// A one-slot array lets the anonymous thread pass the Content-Type back, since
			// captured locals must be final.
			final String[] headers = new String[1];
			// This callback runs on the UI thread, which may not use the network: the header probe
			// runs on a thread of its own, and the page waits for it.
			Thread probe = new Thread() {
				public void run() {
					HttpURLConnection urlco = null;
					try {
						// This switch is static and affects every HttpURLConnection in the
						// process; with it off, a redirect's own headers are read in place of the
						// target's.
						HttpURLConnection.setFollowRedirects(false);
						String locurlString = null;
						urlco = (HttpURLConnection) locurl.openConnection();
						urlco.setRequestMethod("GET");

						urlco.connect();

						locurlString = urlco.getHeaderField("Location");
						headers[0] = urlco.getHeaderField("Content-Type");
						urlco.getResponseCode();

						Log.d("Banner AdSDK", "Response Code:"+urlco.getResponseCode()+" Response Message:"+urlco.getResponseMessage());
						Log.i("Banner AdSDK","locurlString: "+locurlString);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (urlco != null) {
							urlco.disconnect();
						}
					}
				}
			};
			probe.start();
			// join waits until the probe ends, and its happens-before edge makes headers[0] safe
			// to read here.
			probe.join();
			contentType = headers[0];
        } catch (MalformedURLException e) {
        		e.printStackTrace();
        		return false; 
        }
        catch (InterruptedException e) { 
        		e.printStackTrace();
                }

        Uri uri = Uri.parse(url);
        // An empty string lets the equalsIgnoreCase checks below run without null checks; it
        // matches no video type.
        if (contentType == null) {
            contentType = "";
        }
        if (uri != null) { 
            if (uri.getScheme() == null) {
                /* we will ignore it */
                return true;
            }

            if (uri.getScheme().equalsIgnoreCase("market")) {
                Log.i("Banner AdSDK", "Android Market URL, launch the Market Application");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                   activity.startActivity(intent);
                    return true;
            } else if (uri.getScheme().equalsIgnoreCase("rtsp") || (uri.getScheme().equalsIgnoreCase("http")
            		&& (contentType.equalsIgnoreCase("video/mp4") || contentType.equalsIgnoreCase("video/3gpp")))) {
            	/* streaming video is not handled here */
                return true;
            } else if (uri.getScheme().equalsIgnoreCase("tel")) {
                Log.i("Banner AdSDK", "Telephone Number, launch the phone");
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                activity.startActivity(intent);
                return true;
            } else if (uri.getScheme().equalsIgnoreCase("sms")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                return true;
            } else if (uri.getScheme().equalsIgnoreCase("http") && 
            		uri.getLastPathSegment() != null && 
                    (uri.getLastPathSegment().endsWith(".mp4") || uri.getLastPathSegment().endsWith(".3gp"))) {
                return true;
            }
            /*
             * Lets load the URL
             */
            view.loadUrl(uri.toString());
        }
        // Also returned after the manual loadUrl, so the WebView does not load the page a second
        // time.
        return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		  
		  // The null checks let popup views without navigation buttons use this client.
		  if (adView.webView.canGoBack()) {
			  if(adView.leftButton != null)
				  adView.leftButton.setVisibility(View.VISIBLE);
		  } else {
			  if(adView.leftButton != null)
				  adView.leftButton.setVisibility(View.INVISIBLE);
		  }
		  
		  if (adView.webView.canGoForward()) {
			  if(adView.rightButton != null)
				  adView.rightButton.setVisibility(View.VISIBLE);
		  } else {
			  if(adView.rightButton != null)
				  adView.rightButton.setVisibility(View.INVISIBLE);
		  }
		  
		  // The check goes over the network, which the UI thread may not use.
		  new Thread() {
			  public void run() {
				  AdPopupView.isUrlAvailable(adView.getUrl());
			  }
		  }.start();
		}
	
}
