/*
 * Builds a full-screen ad popup: a padded FrameLayout holding a JavaScript-enabled WebView, a
 * hidden close image and a hidden bottom control bar with back and forward arrows, and plays an
 * entry animation chosen by name. Pages reach the WebView by posting UrlLoadTask or HtmlLoadTask
 * to this view. Horizontal flings on the WebView pass through GestureTouchListener into onFling,
 * which moves through the page history. showControlBar later reveals the bar and the close button.
 * downloadFile and downloadImage fetch a URL into an adwo folder on external storage, one download
 * at a time per view, then post a notification that opens the saved file.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 弹出式View 创建广告的主体框架
 * */
final class AdPopupView extends FrameLayout implements GestureDetector.OnGestureListener {

	/**
	 * Built once in the constructor with the default sound, then refilled with the finished file's
	 * text and open intent by either download method before each notify.
	 */
	Notification notification = null;
	NotificationManager notificationManager;
	/**
	 * Told to close before the host activity finishes; may be null, which CloseClickListener
	 * checks.
	 */
	SplashCloseListener callback;
	/**
	 * Held weakly so the view does not keep the activity alive; each use reads it again and stops
	 * on null.
	 */
	WeakReference<Activity> activityRef;
	private Drawable leftArrowDrawable;
	private Drawable rightArrowDrawable;
	private String url = null;
	/**
	 * Receives the WebView's touches through GestureTouchListener, and its fling callback lands in
	 * onFling.
	 */
	GestureDetector gestureDetector = null;
	/**
	 * Lets only one download run at a time: it is tested and set under this view's monitor and
	 * cleared in each download's finally block. It is volatile so that the cleared value is seen
	 * across threads.
	 */
	volatile boolean downloading = false;

	/**
	 * 注册代表
	 * 
	 * @param callback
	 */
	public final void setCallback(SplashCloseListener callback) {
		this.callback = callback;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		Log.e("doll", url);
		this.url = url;
	}

	private RelativeLayout contentLayout;
	private RelativeLayout controlBar;
	protected WebView webView;
	private ImageView closeButton;
	Button leftButton;
	Button rightButton;
	/**
	 * 参数说明：
	 * 
	 * @param context
	 * @param scale
	 *            内边距基数
	 * @param duration
	 *            动画时间
	 */
	AdPopupView(Activity context, int scale, long duration, String animation,
			boolean below, boolean showArrow, boolean alpha) {
		super(context);
		// 创建关闭处理器（不保留引用）
		new CloseHandler(this);

		// If the activity is gone, construction stops early and leaves later fields null, which is
		// why the helper methods check for null.
		Activity a;
		activityRef = new WeakReference<Activity>(context);
		setId(15062);
		a = activityRef.get();
		if (a == null) {
			return ;
		}
		
		notificationManager = (NotificationManager) a
	        .getSystemService(Context.NOTIFICATION_SERVICE);
		// Created once here and reused for every completed download.
		notification = new Notification(android.R.drawable.ic_popup_reminder, "程序下载完成", System
		        .currentTimeMillis());
		notification.defaults = Notification.DEFAULT_SOUND;

		context.setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		// A ViewGroup skips its own drawing by default, so this call is needed for onDraw to run.
		setWillNotDraw(false);
		float density = a.getResources().getDisplayMetrics().density;
		// This is the padding around the inner webview
		int px = (int) ((scale * density) * 0.0625f);
		setPadding(px, px, px, px);

		contentLayout = new RelativeLayout(a);
		contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		a = activityRef.get();
		if (a == null) {
			return ;
		}
		
		webView = new WebView(a);
		webView.setId(200);
		final RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(webViewParams);

		// The clients and the JavaScript bridge all hold this view, and page scripts reach the
		// helper under the name "interface".
		webView.setWebViewClient(new BrowserWebViewClient(this));
		webView.setWebChromeClient(new BrowserChromeClient(this));
		webView.addJavascriptInterface(new AdActivityHelper(this, a),
				"interface");

		webView.requestFocusFromTouch();
		webView.requestFocusFromTouch();

		gestureDetector = new GestureDetector(this);
		// Each touch on the WebView goes into gestureDetector, which calls back into this class's
		// gesture methods.
		webView.setOnTouchListener(new GestureTouchListener(this));

		/* Accept cookies */
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setGeolocationEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setAllowFileAccess(false);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setPluginsEnabled(true);
		settings.setSaveFormData(true);
		settings.setLightTouchEnabled(true);

		/* Get the user agent for later use */
		userAgent = settings.getUserAgentString();
		/* Place the WebView below view 100 if specified so */
		if (below) {
			webViewParams.addRule(RelativeLayout.BELOW, 100);
		}

		/* Add the WebView to the contentLayout */
		contentLayout.addView(webView);
		/*
		 * If alpha is enabled, make the background of the web view transparent
		 */
		if (alpha) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			contentLayout.setBackgroundColor(Color.TRANSPARENT);
		} else {
			webView.setBackgroundColor(Color.WHITE);
			contentLayout.setBackgroundColor(Color.WHITE);
		}

		/*
		 * Populate the control bar with the left / right arrow buttons
		 */
		controlBar = new RelativeLayout(a);
		// The bar is 40 dp high and pinned to the bottom. It is added after the full-size WebView,
		// so it overlays the WebView's lower edge.
		final RelativeLayout.LayoutParams controlBarParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (int) (40 * density));

		controlBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		controlBar.setBackgroundColor(Color.LTGRAY);
		controlBar.setId(300);
		AssetManager am = a.getAssets();

		closeButton = new ImageView(a);
		// If the asset is missing, the close image simply has no background; the error is printed
		// and construction continues.
		try {
			Drawable d = Drawable.createFromStream(am.open("adwo_close.png"),
					"adwo_close.png");
			closeButton.setBackgroundDrawable(d);

		} catch (IOException e) {
			e.printStackTrace();
		}
		// The close image is 31 dp square at the top right with 10 dp margins, and it stays hidden
		// until showCloseButton runs.
		final RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				(int) (31 * density), (int) (31 * density));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonParams.setMargins(0, (int) (10 * density),
				(int) (10 * density), 0);

		closeButton.setVisibility(View.GONE);
		contentLayout.addView(closeButton, closeButtonParams);

		rightButton = new Button(a);
		// If the arrow image cannot be read, the button falls back to a gray text label.
		try {
			rightArrowDrawable = Drawable.createFromStream(am
					.open("adwo_right_arrow.png"), "adwo_right_arrow.png");

		} catch (IOException e) {
			rightButton.setBackgroundColor(Color.LTGRAY);
			rightButton.setText(">>");
			rightButton.setTextColor(Color.BLACK);
			e.printStackTrace();
		}
		initRightButton(showArrow);

		leftButton = new Button(a);
		try {
			leftArrowDrawable = Drawable.createFromStream(am.open("adwo_left_arrow.png"),
					"adwo_left_arrow.png");

		} catch (IOException e) {
			leftButton.setBackgroundColor(Color.LTGRAY);
			leftButton.setText("<<");
			leftButton.setTextColor(Color.BLACK);
			e.printStackTrace();
		}
        leftButton.setId(301);
        initLeftButton(showArrow);
        leftButton.setId(302);
		final RelativeLayout.LayoutParams leftButtonParams = new RelativeLayout.LayoutParams(
				(int) (48 * density), (int) (31 * density));

		leftButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		controlBar.addView(leftButton, leftButtonParams);
		rightButton.setId(303);
		final RelativeLayout.LayoutParams rightButtonParams = new RelativeLayout.LayoutParams(
				(int) (48 * density), (int) (31 * density));

		// This reads the left button's id as it stands now, which is 302, so the right button sits
		// just to the right of it.
		rightButtonParams.addRule(RelativeLayout.RIGHT_OF, leftButton.getId());
		rightButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);

		controlBar.addView(rightButton, rightButtonParams);
		// Both arrows start invisible, inside a bar that is itself hidden at the end of
		// construction.
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);

		contentLayout.addView(controlBar, controlBarParams);

		addView(contentLayout);

		/* Customize the animation if specified */
		String animationType = animation;


		// A null animation name falls back to the slide from the top.
		if (animationType == null) {
			animationType = "toptobottom";
		}

		// Slides in from one full view height above its resting place down to that place.
		if (animationType.equals("toptobottom")) {
			final TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(duration);
			anim.setAnimationListener(new SlideInListener(this));
			startAnimation(anim);
		} else if (animationType.equals("explode")) {
			// Scales about the centre, with the width going from 1.1 to 0.9 and the height going
			// from 0.1 to 0.9.
			final ScaleAnimation anim = new ScaleAnimation(1.1f, 0.9f, 0.1f,
					0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(duration);
			anim.setAnimationListener(new ExplodeListener(this));
			this.startAnimation(anim);
		} else {
			final TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(duration);
			anim.setAnimationListener(new SlideUpListener(this));
			startAnimation(anim);
		}
		// The control bar stays hidden until showControlBar, so only the WebView shows during the
		// entry animation.
		controlBar.setVisibility(View.GONE);

	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * 在后台加载网页. The WebView takes calls on the UI thread alone, so the load is posted there.
	 */
	final void loadUrlInBackground(String u) {
		post(new UrlLoadTask(this, u));
	}

	/**
	 * Posted the same way as loadUrlInBackground, but HtmlLoadTask loads the HTML string directly.
	 */
	final void loadDataInBackground(String data) {
		post(new HtmlLoadTask(this, data));
	}

	/**
	 * Wires the arrow only when showArrow is true; with false, the button is left as built. The
	 * null check covers a construction that stopped early.
	 */
	private void initRightButton(boolean showArrow) {
		if (rightButton == null) {
			return;
		}
		if (showArrow) {
			rightButton.setBackgroundDrawable(rightArrowDrawable);
			rightButton.setOnClickListener(new ForwardClickListener(this));
			rightButton.setEnabled(true);
		}
	}

	private void initLeftButton(boolean showArrow) {
		if (leftButton == null) {
			return;
		}
		if (showArrow) {
			leftButton.setBackgroundDrawable(leftArrowDrawable);
			leftButton.setOnClickListener(new BrowserBackListener(this));
			leftButton.setEnabled(true);
		}
	}

	/**
	 * Shows the close image and makes a tap on it run CloseClickListener.
	 */
	protected final void showCloseButton(boolean holdActivity) {
		if (closeButton == null) {
			return;
		}
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(new CloseClickListener(this));
			closeButton.setEnabled(true);
	}

	final Activity getActivity() {
		return activityRef.get();
	}

	/**
	 * Makes the bar visible and slides it up from one bar height below over 300 ms. Then it shows
	 * the close button and wires both arrows, whatever showArrow the constructor received.
	 */
	protected final void showControlBar() {
		if (controlBar == null) {
			return;
		}
		this.controlBar.setVisibility(View.VISIBLE);
		TranslateAnimation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(300L);
		anim.setAnimationListener(new ControlBarListener(this));
		controlBar.startAnimation(anim);
		showCloseButton(true);
		initRightButton(true);
		initLeftButton(true);
	}

	
	
	/**
	 * The network and file work here blocks, so the call has to come from a worker thread. Only
	 * the dialogs and the toast are posted to the UI thread.
	 */
	final void downloadFile(String url, Activity a) {
		// For a URL ending in ".../files/app.apk", the file name becomes "app.apk".
		final String fileName = url.substring(url.lastIndexOf("/") + 1);
		String state = Environment.getExternalStorageState();

		// 检查 SD 卡是否可用
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			String message;
			String title;
			if (state.equals(Environment.MEDIA_SHARED)) {
				message = "SD 卡正忙。要允许下载，请在通知中选择\"关闭USB 存储\"";
				title = "SD 卡不可用";
			} else {
				message = "需要有 SD 卡才能下载" + fileName;
				title = "无 SD 卡";
			}
			a.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setIcon(
									android.R.drawable.ic_dialog_alert)
							.setMessage(message).setPositiveButton("OK",
									null).show();
				}
			});
			return;
		}

		// 显示APK下载地址
		a.runOnUiThread(new DownloadStartToast(this, a, fileName));
		// The test and the set happen under one monitor, so of two concurrent calls only one goes
		// on. downloadImage shares this same flag.
		synchronized (this) {
			if (downloading) {
				return;
			}
			downloading = true;
		}
		
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		// Sends the WebView's user-agent string, so the server sees the same client as the page
		// did.
		get.setHeader("User-Agent", userAgent);
		try {
			HttpResponse response = client.execute(get);
			// Only a 200 reply writes a file; any other status falls through to finally with no
			// notification.
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();

				File adwoDir = new File(Environment
						.getExternalStorageDirectory()
						+ "/adwo/");
				if (!adwoDir.exists()) {
					adwoDir.mkdir();
				}
				File outFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/adwo/", fileName);
				// An existing file of the same name is overwritten from the start. If the file
				// neither exists nor can be created, the method returns, still passing through
				// finally.
				if (outFile.exists() || outFile.createNewFile()) {
					FileOutputStream fos = new FileOutputStream(outFile);
					try {
						int ch;
						// Copies one byte at a time until read returns -1. Both streams are closed
						// in finally, even if a write fails.
						while ((ch = is.read()) != -1) {
							fos.write(ch);
						}
					} finally {
						is.close();
						fos.close();
					}
				} else {
					return;
				}
				// 下载完毕后变换通知形式
				Uri uri = Uri.fromFile(outFile);
				
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				
				// 告知已完成下载
				PendingIntent contentIntent = PendingIntent.getActivity(a, 0,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				if (notification != null && contentIntent != null) {
				notification.setLatestEventInfo(a, fileName + "下载完成",
				fileName + "下载完成,请安装使用", contentIntent);
				} 
				// Both download methods use id 0, so a new completion replaces the notification
				// left by the earlier one.
				notificationManager.notify(0, notification);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit after the flag was set, including the early return, so the next
			// download can start.
			client.getConnectionManager().shutdown();
			downloading = false;
		}
	}

	/**
	 * Follows the same flow as downloadFile and shares its busy flag, notification and
	 * notification id; only the toast and the MIME type differ.
	 */
	final void downloadImage(String url, Activity a) {
		final String fileName = url.substring(url.lastIndexOf("/") + 1);
		String state = Environment.getExternalStorageState();

		// 检查 SD 卡是否可用
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			String message;
			String title;
			if (state.equals(Environment.MEDIA_SHARED)) {
				message = "SD 卡正忙。要允许下载，请在通知中选择\"关闭USB 存储\"";
				title = "SD 卡不可用";
			} else {
				message = "需要有 SD 卡才能下载" + fileName;
				title = "无 SD 卡";
			}
			a.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(getActivity())
							.setTitle(title)
							.setIcon(
									android.R.drawable.ic_dialog_alert)
							.setMessage(message).setPositiveButton("OK",
									null).show();
				}
			});
			return;
		}

		// 显示图片下载地址
		a.runOnUiThread(new DownloadStartImageToast(this, a, fileName));
		synchronized (this) {
			if (downloading) {
				return;
			}
			downloading = true;
		}

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", userAgent);
		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();

				File adwoDir = new File(Environment
						.getExternalStorageDirectory()
						+ "/adwo/");
				if (!adwoDir.exists()) {
					adwoDir.mkdir();
				}
				File outFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/adwo/", fileName);
				if (outFile.exists() || outFile.createNewFile()) {
					FileOutputStream fos = new FileOutputStream(outFile);
					try {
						int ch;
						while ((ch = is.read()) != -1) {
							fos.write(ch);
						}
					} finally {
						is.close();
						fos.close();
					}
				} else {
					return;
				}
				// 下载完毕后变换通知形式
				Uri uri = Uri.fromFile(outFile);

				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The image links that reach here end in .jpeg, .gif, .png, .jpg or .bmp.
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
				intent.setDataAndType(uri, "image/" + (ext.equals("jpg") ? "jpeg" : ext));

				// 告知已完成下载
				PendingIntent contentIntent = PendingIntent.getActivity(a, 0,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				if (notification != null && contentIntent != null) {
				notification.setLatestEventInfo(a, fileName + "下载完成",
				fileName + "下载完成,请安装使用", contentIntent);
				}
				notificationManager.notify(0, notification);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
			downloading = false;
		}
	}

	/**
	 * Uses AdConfig.timeoutMillis as both the connect and the read timeout. It returns true only
	 * for status 200, while a malformed URL, an I/O error or a timeout gives false, and the
	 * connection is disconnected in every case.
	 */
	public static boolean isUrlAvailable(String sURL) {
		boolean isAvailable = false;
		HttpURLConnection connAd = null;
		try {
			URL urlAd = new URL(sURL);
			connAd = (HttpURLConnection) urlAd.openConnection();
			connAd.setConnectTimeout(AdConfig.timeoutMillis);
			connAd.setReadTimeout(AdConfig.timeoutMillis);
			connAd.connect();
			int code = connAd.getResponseCode();
			if (code == 200) {
				isAvailable = true;
			} 
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connAd != null) {
				connAd.disconnect();
			}
		}
		return isAvailable;
	}
	
	/**
	 * Static and set by each constructor, so both download methods send the value from the most
	 * recently built view.
	 */
	static String userAgent; // 存放user agent 字串

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A swipe from x 400 to x 250 moves 150 px leftward, which is over 120; if it is also
		// faster than 200 px/s, the page goes back. The mirror-image swipe goes forward.
		if ((e1.getX() - e2.getX() > 120) && (Math.abs(velocityX) > 200)) {
			webView.goBack();
		} else if (e2.getX() - e1.getX() > 120
				&& Math.abs(velocityX) > 200) {
			webView.goForward();
		}
		// Returning false leaves the event unconsumed, so the WebView still handles it.
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
