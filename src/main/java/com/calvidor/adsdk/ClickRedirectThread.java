/*
 * Follows a clicked ad on its own thread: it requests the ad's target URL over the configured
 * network route, gets a destination from either that URL or the response body depending on the ad
 * type, builds an Intent for that type and starts it from the ad's context. The click listener
 * hears of the start before the request and of the end before the Intent is launched. Each click
 * tracker URL is then passed to AdConfig.trackUrl.
 */
package com.calvidor.adsdk;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ClickRedirectThread extends Thread {
	/**
	 * Ad being clicked; supplies the type, target URL, context, listener, priority and tracker
	 * list that run reads.
	 */
	private AdInfo ai = null;
	
	ClickRedirectThread(AdInfo adInfo) {
		ai = adInfo;
	}
	
	@Override
	public final void run() {
        URL clickURL = null;
        // The type chooses how the destination is obtained (1 uses the request URL itself, every
        // other value reads the response body) and which Intent the switch below builds.
        int type = ai.type;
        String clickTargetURL = null;
        // Shared by the request block and the type branches; it stays null when the URL is
        // malformed, and then the body read below fails into its catch and leaves no destination.
        URLConnection clickConn = null;
        
        try {
            // Called before the request is made; the onClickEnd call after the destination is
            // resolved is its pair.
            if (ai.clickListener != null) {
                ai.clickListener.onClickStart();
            }
            
            String turl = ai.targetUrl;
            // Only a URL containing "clk?p0" somewhere after its first character gets a p1
            // parameter with the current local time as 14 digits in yyyyMMddHHmmss form appended.
            if (ai.targetUrl.indexOf("clk?p0")>0){
            	turl += "&p1="+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            }
            
            URL url = new URL(turl);
    		// Connection route: direct, or an HTTP proxy on port 80 whose host is a UTF-8 decoded
    		// byte array from AdConfig; CMWAP and UNIWAP share one proxy host and CTWAP uses
    		// another.
    		if (AdConfig.networkType == AdConfig.NET_TYPE_DIRECT) {
    			clickConn = url.openConnection();
    			clickConn.setConnectTimeout(AdConfig.timeoutMillis);
    			clickConn.setReadTimeout(AdConfig.timeoutMillis);
    		} else if(AdConfig.networkType == AdConfig.NET_TYPE_CMWAP ||
    				AdConfig.networkType == AdConfig.NET_TYPE_UNIWAP) {
    			clickConn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(new String(AdConfig.proxyHostBytes,"utf-8"), 80)));
    			clickConn.setConnectTimeout(AdConfig.timeoutMillis);
    			clickConn.setReadTimeout(AdConfig.timeoutMillis);
    		} else if(AdConfig.networkType == AdConfig.NET_TYPE_CTWAP) {
    			clickConn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(new String(AdConfig.ctwapProxyHostBytes,"utf-8"), 80)));
    			clickConn.setConnectTimeout(AdConfig.timeoutMillis);
    			clickConn.setReadTimeout(AdConfig.timeoutMillis);
    		}

            // A failure here is logged by the catches below, and clickURL then stays null.
            clickConn.connect();
            // Set only after a successful connect, so for type 1 a failed request leaves no
            // destination.
            clickURL = url;
        } catch (MalformedURLException e) {
            Log.w("Adwo SDK", "Malformed click URL.Will try to follow anyway." + ai.targetUrl);
        } catch (IOException e) {
            Log.w("Adwo SDK", "Could not determine final click destination URL.  Will try to follow anyway.  " + ai.targetUrl);
        }
        
        // Type 1 takes the request URL, including any appended p1, as the destination and ignores
        // what the server returns; toString on a null clickURL throws and is caught, leaving
        // clickTargetURL null.
        if(type == 1) {
            // Go to URL
            try {
                clickTargetURL = clickURL.toString();
            } catch (Exception e) {
                Log.e("Adwo SDK", "Could not get ad click url from  server.");
            }
            // The browser asks for the click URL itself, so this connection is not read.
            if (clickConn instanceof HttpURLConnection) {
                ((HttpURLConnection) clickConn).disconnect();
            }
        } else {
            // Read the redirect target from the server response
            InputStream is = null;
            try {
                is = clickConn.getInputStream();
                if (is != null) {
                    // The whole body, read one byte at a time and decoded as UTF-8, is the
                    // destination payload, whose format depends on the type, e.g. a phone number
                    // for 8 or "address|body" for 12.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int ch=0;
                    while((ch=is.read())!=-1){
                        baos.write(ch);
                    }
                    clickTargetURL=new String(baos.toByteArray(),"UTF-8");
                }
            } catch (Exception e) {
                Log.e("Adwo SDK", new StringBuilder("Connection off ")
                .append((String) null).toString());
            } finally {
            	// A failure to close is ignored so it cannot stop the callback and launch steps
            	// below.
            	try {
            		if (is != null) {
            			is.close();
            		}
            	} catch (Exception e) {
            		
            	}
            }
        }
        
        if (ai.clickListener != null) {
            ai.clickListener.onClickEnd();
        }

        // A null destination means the request or the body read failed: nothing is launched, but
        // the trackers still fire.
        if (clickTargetURL != null) {
            Intent intent = new Intent();

            switch (type) {
            // Type 15 gets its action only from the video check after the switch.
            case 15:
                break;
            case 8: 
                try{
                    // The payload is a bare number prefixed with "tel:"; ACTION_DIAL opens the
                    // dialer without placing the call.
                    String    tel= "tel:"+clickTargetURL;
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(tel));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 9: {
                try {
                    /* Parse the parameters */
                    String latStr       = clickTargetURL;
                    String longStr      = "";
                    
                    if(clickTargetURL.contains("|")){
                        int firstSplit      = clickTargetURL.indexOf("|");
                        latStr              = clickTargetURL.substring(0, firstSplit);
                        longStr             = clickTargetURL.substring(firstSplit + 1);
                    }
                    
                    intent.setAction(Intent.ACTION_VIEW);
                    // Pins the maps app by package and class; if it is not installed,
                    // startActivity throws ActivityNotFoundException, which is logged below.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    intent.setData(Uri.parse("http://maps.google.com/maps?q="+latStr+"("+longStr+")&z=22"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }    
            case 10: 
                try{
                    String query = clickTargetURL;
                    // Replaces the shared Intent with a web search for the raw payload.
                    intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, query);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 12: {
                String addrStr = clickTargetURL;
                String bodyStr=null;

                // "A|B" gives address "A" and body "B". Without a bar the whole payload is the
                // address and there is no body.
                if(clickTargetURL.contains("|")){
                    addrStr=clickTargetURL.substring(0,clickTargetURL.indexOf("|"));
                    bodyStr=clickTargetURL.substring(clickTargetURL.indexOf("|")+1);
                }

                try{
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:"+addrStr));
                    intent.putExtra("sms_body", bodyStr);
                }catch(Exception ex){
                      ex.printStackTrace();
                }    
                break;
            }    
            case 13:
                try {
                    String sendTo       = clickTargetURL;
                    String mailSubject  = null;
                    String mailBody     = null;

                    intent.setAction(android.content.Intent.ACTION_SEND);
                    String mailParams = clickTargetURL;

                    // "a@b|Hi|Text" gives address "a@b", subject "Hi" and body "Text". Any further
                    // bars stay in the body. "a@b|Hi" has no body, and "a@b" alone is the address.
                    if(clickTargetURL.contains("|")){
                        // Format: address|subject|body
                        int firstSplit      = mailParams.indexOf("|");
                        sendTo              = mailParams.substring(0, firstSplit);
                        String rest         = mailParams.substring(firstSplit + 1);
                        int secondSplit     = rest.indexOf("|");
                        mailSubject         = secondSplit < 0 ? rest : rest.substring(0, secondSplit);
                        mailBody            = secondSplit < 0 ? null : rest.substring(secondSplit + 1);
                    }

                    intent.setData(Uri.parse(sendTo));
                    // The address part serves both as the data URI and as the only EXTRA_EMAIL
                    // recipient.
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{sendTo});
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
                    intent.setType("message/rfc822");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 1:
            case 2:
                // Open in the SDK's browser activity
                try {
                    // Types 1 and 2 prefer the SDK's own browser activity, which receives the
                    // destination in the "url" extra.
                    intent.setClass(ai.context, AdwoAdBrowserActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", clickTargetURL);
                    // setClass never fails: an activity the host app did not register resolves
                    // to nothing.
                    if (ai.context.getPackageManager().resolveActivity(intent, 0) == null) {
                        throw new ActivityNotFoundException();
                    }
                } catch (ActivityNotFoundException e) {
                    // Fallback: a fresh Intent opens the destination in any browsable handler, and
                    // the manifest error is logged.
                    intent = new Intent();
                    try {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(clickTargetURL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AdConfig.logError("CONFIGURATION ERROR:  com.calvidor.adsdk.AdwoAdBrowserActivity must be registered in your AndroidManifest.xml file. ");
                    } catch (Exception e2) {
                        // Do nothing.
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Open the target with a generic VIEW intent
                try {
                    // Trimmed because a body read from the server may carry surrounding whitespace
                    // or a trailing newline.
                    String trimmedURL = clickTargetURL.trim();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(trimmedURL));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                break;
            case 14:     
                // Play audio links
                if(clickTargetURL.endsWith(".mp3")||clickTargetURL.endsWith(".wav"))
                {   
                    intent.setAction(Intent.ACTION_VIEW);    
                        
                    String type2 = AdConfig.getMimeType(clickTargetURL);    
                    // setDataAndType sets both together, since setting data and type in separate
                    // calls clears the other.
                    intent.setDataAndType(Uri.parse(clickTargetURL), type2);    
                }    
            }

            // Video links are only handled for the media types 14 and 15
            if ((type == 14 || type == 15) &&
                    (clickTargetURL.endsWith(".3gp") || clickTargetURL.endsWith(".mp4") || clickTargetURL.endsWith(".mpeg"))) {
                // Overrides whatever the switch built for these types, e.g. a type 14 payload
                // ending in .mp4.
                intent.setAction(Intent.ACTION_VIEW);
                String type2 = AdConfig.getMimeType(clickTargetURL);
       
                intent.setDataAndType(Uri.parse(clickTargetURL), type2);
            } 
            
            // ai.context may not be an Activity, and starting an activity from a non-Activity
            // context needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ai.context.startActivity(intent);
                // The priority is recorded only when startActivity returns without throwing.
                AdConfig.shownPriorities.add(ai.priority);//remember the success shown ad's priorities
            } catch (ActivityNotFoundException e) {
                Log.e("Adwo SDK", "Could not intent to " + clickTargetURL, e);
            }
        }
        // Trackers fire after the launch attempt even when no destination was found, each URL
        // passed to AdConfig.trackUrl in list order.
        if(ai.clickTrackers != null && ai.clickTrackers.size() != 0) {
        	for(int j = 0; j != ai.clickTrackers.size(); ++j) {
        		AdConfig.trackUrl(ai.clickTrackers.get(j));
            }
        }
    }
}
