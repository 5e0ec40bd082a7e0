/*
 * Chrome client that sends a web page's title, load progress and geolocation requests to the
 * activity returned by its AdPopupView. Most other overrides only call the base WebChromeClient
 * and so keep WebView's defaults. The geolocation prompt becomes an OK/Cancel dialog whose choice
 * is not remembered.
 */
package com.calvidor.adsdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebStorage.QuotaUpdater;
import android.webkit.WebView;

final class BrowserChromeClient extends WebChromeClient {

	private AdPopupView adView;
	
	/**
	 * The popup view must be able to return its activity whenever a callback fires, since the
	 * title, progress and dialog all go through adView.getActivity().
	 */
	BrowserChromeClient(AdPopupView  adView) {
		super();
		this.adView = adView;
	}
	
	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#getDefaultVideoPoster()
	 */
	@Override
	public Bitmap getDefaultVideoPoster() {
		// Calling super keeps the WebView default, as do the other overrides below that hold
		// nothing else; a change in behaviour belongs in the body in place of the super call.
		return super.getDefaultVideoPoster();
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#getVideoLoadingProgressView()
	 */
	@Override
	public View getVideoLoadingProgressView() {
		return super.getVideoLoadingProgressView();
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#getVisitedHistory(android.webkit.ValueCallback)
	 */
	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) {
		super.getVisitedHistory(callback);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onCloseWindow(android.webkit.WebView)
	 */
	@Override
	public void onCloseWindow(WebView window) {
		super.onCloseWindow(window);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onConsoleMessage(java.lang.String, int, java.lang.String)
	 */
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onCreateWindow(android.webkit.WebView, boolean, boolean, android.os.Message)
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog,
			boolean isUserGesture, Message resultMsg) {
		// The base returns false, so pages asking for a new window get none.
		return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onExceededDatabaseQuota(java.lang.String, java.lang.String, long, long, long, android.webkit.WebStorage.QuotaUpdater)
	 */
	@Override
	public void onExceededDatabaseQuota(String url,
			String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota,
			QuotaUpdater quotaUpdater) {
		super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota,
				estimatedSize, totalUsedQuota, quotaUpdater);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onHideCustomView()
	 */
	@Override
	public void onHideCustomView() {
		super.onHideCustomView();
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
	 */
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		// Returning the base's false lets WebView show its own alert dialog; onJsConfirm and
		// onJsPrompt below work the same way.
		return super.onJsAlert(view, url, message, result);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsBeforeUnload(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
	 */
	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message,
			JsResult result) {
		return super.onJsBeforeUnload(view, url, message, result);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsConfirm(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
	 */
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		return super.onJsConfirm(view, url, message, result);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsPrompt(android.webkit.WebView, java.lang.String, java.lang.String, java.lang.String, android.webkit.JsPromptResult)
	 */
	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsTimeout()
	 */
	@Override
	public boolean onJsTimeout() {
		return super.onJsTimeout();
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onReachedMaxAppCacheSize(long, long, android.webkit.WebStorage.QuotaUpdater)
	 */
	@Override
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
			QuotaUpdater quotaUpdater) {
		super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onReceivedIcon(android.webkit.WebView, android.graphics.Bitmap)
	 */
	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onReceivedTouchIconUrl(android.webkit.WebView, java.lang.String, boolean)
	 */
	@Override
	public void onReceivedTouchIconUrl(WebView view, String url,
			boolean precomposed) {
		super.onReceivedTouchIconUrl(view, url, precomposed);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onRequestFocus(android.webkit.WebView)
	 */
	@Override
	public void onRequestFocus(WebView view) {
		super.onRequestFocus(view);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onShowCustomView(android.view.View, android.webkit.WebChromeClient.CustomViewCallback)
	 */
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		super.onShowCustomView(view, callback);
	}

	/**
	 * Updates the activity's title to show the currently loading page.
	 */
	@Override
	public final void onReceivedTitle(WebView view, String title) {
		// The title appears only in windows that keep a title bar.
		adView.getActivity().setTitle(title);
		super.onReceivedTitle(view, title);
	}

	/**
	 * Updates the activity's progress bar to show the currently loading page.
	 */
	@Override
	public final void onProgressChanged(WebView view, int progress) {
		// WebView reports 0 to 100 and Activity.setProgress takes 0 to 10000, so 45 becomes 4500
		// and 100 becomes 10000, which fills the bar and fades it out; the bar shows only where
		// the window requested FEATURE_PROGRESS.
		adView.getActivity().setProgress(progress * 100);
		super.onProgressChanged(view, progress);
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onGeolocationPermissionsHidePrompt()
	 */
	@Override
	public void onGeolocationPermissionsHidePrompt() {
		super.onGeolocationPermissionsHidePrompt();
	}

	/**
	 * Asks the user whether the page may access geolocation
	 */
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		// Each of the three dialog paths answers the callback exactly once, so the page is never
		// left waiting; the last argument false means the choice is not kept and the next request
		// asks again.
		new AlertDialog.Builder(adView.getActivity())
				.setMessage("Allow " + origin + " to access your location?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Arguments are origin, allow and retain: OK grants access for this
						// request only.
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the dialog without a button, for example with Back, counts as a
					// refusal, like the Cancel button.
					public void onCancel(DialogInterface dialog) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
	}

}
