package com.calvidor.adsdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import java.util.Timer;

/**
 * An AdwoAdView displays banner advertisements on mobile devices.  To include
 * ads in an Android application, add this object to an Activity's View.
 *
 * You can either programatically create and add AdwoAdViews to the Activity's layout,
 * or you can embed the XML string in the layout xml file:
 * <com.calvidor.adsdk.AdwoAdView
 *     xmlns:app="http://schemas.android.com/apk/res/your.package.name"
 *     android:id="@+id/adView"
 *     android:layout_width="fill_parent"
 *     android:layout_height="wrap_content"
 *     app:testing="true"
 *     app:backgroundColor="#660000"
 *     app:textColor="#CCCCCC" />
 */
public final class AdwoAdView extends RelativeLayout {


	static Handler handler = new Handler();
	private static int adWidth ;
	private static int adHeight;
	static byte overlaySizeIndex = 0;
	private static int refreshIntervalMs; 
	
	private int textColor;
	private int backgroundColor;

	AdListener listener;
	AdView content;
	private Timer refreshTimer;
	boolean attachedToWindow;
	protected boolean loaded;
	private boolean showPlaceholder;
	protected volatile boolean adsEnabled = true;
	private ScreenReceiver screenReceiver = new ScreenReceiver(this);
	private Context context = null;
	/**
	 * Unregisters the screen receiver, should the view be collected while it is still registered
	 * (see onDetachedFromWindow), and then drops the listener.
	 */
	@Override
	public final void finalize() {
		try {
			super.finalize();
		} catch (Throwable t) {
		}
		if (context != null) {
			try {
				if (null != screenReceiver) {
					context.unregisterReceiver(screenReceiver);
				}
				context = null;
				if (null != listener) {
					listener = null;
				}
			} catch (Throwable t) {
			}
		}
	}

	protected static int getAdWidth() {
		return adWidth;
	}

	protected static int getAdHeight() {
		return adHeight;
	}

	/**
	 * Constructor of our ads view.  Sets up the ads view.
	 */
	public AdwoAdView(Context context, String publisherId, int backgroundColor, int textColor, boolean isTestMode, int refreshInterval) {
		super(context, null, 0);
		this.context = context;
		attachedToWindow = false;
		setFocusable(true);
		setDescendantFocusability(RelativeLayout.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		if (isTestMode) {
			AdConfig.setTestMode(isTestMode);
		}
		applyTextColor(textColor);
		setBackgroundColor(backgroundColor);
		setRefreshInterval(refreshInterval);
		showPlaceholder = true;
		AdConfig.setPublisherId(publisherId);
		init(context);
	}
	
	/**
	 * Constructor of our ads view with an additional mode flag.  Sets up the ads view.
	 */
	public AdwoAdView(Context context, String publisherId, int backgroundColor, int textColor, boolean isTestMode, int refreshInterval,boolean flagMode) {
		super(context, null, 0);
		this.context = context;
		attachedToWindow = false;
		setFocusable(true);
		setDescendantFocusability(RelativeLayout.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		if (isTestMode) {
			AdConfig.setTestMode(isTestMode);
		}
		applyTextColor(textColor);
		setBackgroundColor(backgroundColor);
		setRefreshInterval(refreshInterval);
		showPlaceholder = true;
		AdConfig.setPublisherId(publisherId);
		AdConfig.flagMode = flagMode;
		init(context);
	}
	
	private void init(Context context) {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		Log.i("Banner SDK", "Version 2.3 width: " + metrics.widthPixels + " height:"
				+ metrics.heightPixels + " density:" + metrics.density);
		AdConfig.setup(context);
		overlaySizeIndex		=  AdConfig.getSizeIndex(metrics.widthPixels, metrics.heightPixels, false);
		if (overlaySizeIndex >= 5  && overlaySizeIndex <= 9 ) {
			adWidth  			=  AdConfig.overlayWidths[overlaySizeIndex - 5];
			adHeight 			= AdConfig.overlayHeights[overlaySizeIndex - 5];
		} else {
			adWidth  			= (int) (320 * metrics.density);
			adHeight 			= (int) (50* metrics.density);
		}
	}


	/**
	 * Constructor for the "inflated from XML layout" version of ads view.  Gets
	 * parameters from the XML file.
	 */
	public AdwoAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}
	
	/**
	 * Constructor for the "inflated from XML layout" version of ads view.  Gets
	 * parameters from the XML file.
	 */
	public AdwoAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		attachedToWindow = false;
		setFocusable(true);
		setDescendantFocusability(RelativeLayout.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);
		int textColor = 0xFFFFFFFF;
		int backgroundColor = 0x00000000;
		String adwoXmlns = "http://schemas.android.com/apk/res/" + context.getPackageName();
		String publisherId = null;
		if (attrs != null) {
			boolean isTestMode = attrs.getAttributeBooleanValue(adwoXmlns, "testing", false);
			if (isTestMode) {
				AdConfig.setTestMode(isTestMode);
			}
			textColor = attrs.getAttributeUnsignedIntValue(adwoXmlns, "textColor", 0xFFFFFFFF);
			backgroundColor = attrs.getAttributeUnsignedIntValue(adwoXmlns, "backgroundColor", 0x00000000);
			int refreshInterval = attrs.getAttributeIntValue(adwoXmlns, "refreshInterval", 30); //default to 30 seconds
			setRefreshInterval(refreshInterval);
		}
		showPlaceholder = true;
		applyTextColor(textColor);
		setBackgroundColor(backgroundColor);
		publisherId = AdConfig.getPublisherId(context);
		AdConfig.setPublisherId(publisherId);
		init(context);
	}

	/**
	 * Fetches and displays a new ad.
	 */
	final protected void requestAd() {
		if (!adsEnabled) {
			return;
		}
		int visibility = super.getVisibility();
		if (visibility != VISIBLE) {
			Log.w("Banner SDK", "You have set ads view invisible.  You must call ads view.setVisibility(View.VISIBLE).");
			return;
		}
		final AdLoaderThread adLoader = new AdLoaderThread(this);
		adLoader.start();
	} 

	private static void setRefreshInterval(int refreshIntervalSeconds) {
		if (refreshIntervalSeconds <= 0) {
			refreshIntervalSeconds = 0;
		} else if (refreshIntervalSeconds < 20) {
			AdConfig.log("Fresh ads Interval(" + refreshIntervalSeconds + ") seconds must be >= " + 20);
			refreshIntervalSeconds = 20;
		} else if (refreshIntervalSeconds > 600) {
			AdConfig.log("Fresh ads Interval(" + refreshIntervalSeconds + ") seconds must be <= " + 600);
			refreshIntervalSeconds = 600;
		}
		refreshIntervalMs = refreshIntervalSeconds * 1000;
	}

	private void updateRefreshTimer(boolean enable) {
		synchronized (this) {
			if (enable && refreshIntervalMs > 0) {
				if (refreshTimer == null) {
					refreshTimer = new Timer();
					refreshTimer.schedule(new AdRefreshTask(this), 0, refreshIntervalMs);
				}
			} else if (!enable) {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			} else if (super.getVisibility() == View.INVISIBLE) {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			}
			if (enable && refreshIntervalMs == 0) {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
				requestAd();
			}
		}
	}

	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.GONE) {
			updateRefreshTimer(false);
		} else if (visibility == View.VISIBLE) {
			updateRefreshTimer(true);
		} else if (visibility == View.INVISIBLE) {
			updateRefreshTimer(false);
		}
	}
	
	private void applyTextColor(int textColor) {
		this.textColor = (0xFF << 24) | (textColor & 0x00FFFFFF);
		if (content != null) {
			content.setTextColor(textColor);
		}
		invalidate();
	}
	
	protected final int getTextColor() {
		return textColor;
	}

	@Override
	public final void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = (0xFF << 24) | (backgroundColor & 0x00FFFFFF);
		if (content != null) {
			content.setBackgroundColor(backgroundColor);
		}
		invalidate();
	}

	protected final int getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public final void setVisibility(int visibility) {
		int oldVisibility = super.getVisibility();
		if (oldVisibility == visibility) {
			return;
		}
		synchronized (this) {
			// propagate visibility to child views
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				View view = getChildAt(i);
				view.setVisibility(visibility);
			}
			super.setVisibility(visibility);

			if (visibility == INVISIBLE) {
				// take out current child views
				if (content != null) {
					content.stopGif();
					removeView(content);
					content.release();
					content = null;
				}
			}
		}
	}

	@Override
	public final int getVisibility() {
		if (showPlaceholder && content == null) {
			return GONE;
		}
		return super.getVisibility();
	}

	/**
	 * The visibility the view was set to, as requestAd reads it; getVisibility answers GONE while
	 * no banner is shown.
	 */
	static int getVisibilityFor(AdwoAdView view) {
		return view.getSetVisibility();
	}

	private int getSetVisibility() {
		return super.getVisibility();
	}

	public final void setListener(AdListener listener) {
		synchronized (this) {
			this.listener = listener;
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), adHeight);
	}

	/**
	 * The screen receiver is registered while the view is in a window: registered for good, it
	 * would hold the view and its activity.
	 */
	@Override
	protected final void onAttachedToWindow() {
		attachedToWindow = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenReceiver, filter);
		super.onAttachedToWindow();
	}

	@Override
	protected final void onDetachedFromWindow() {
		attachedToWindow = false;
		updateRefreshTimer(false);
		context.unregisterReceiver(screenReceiver);
		super.onDetachedFromWindow();
	}

	/**
	 * Replaces the current ad content and fades the view in when it is attached.
	 */
	void switchContent(AdView newContent) {
		if (content != null) {
			content.stopGif();
		}
		content = newContent;
		if (attachedToWindow) {
			AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
			fadeIn.setDuration(166L);
			fadeIn.startNow();
			fadeIn.setFillAfter(true);
			fadeIn.setInterpolator(new AccelerateInterpolator());
			startAnimation(fadeIn);
		}
	}

	/**
	 * Hides the new content and starts a 3D rotation of the view around a random axis;
	 * the animation listener continues with the new content.
	 */
	void startRotation(AdView newContent) {
		newContent.setVisibility(GONE);
		float centerX = getWidth() / 2.0F;
		float centerY = getHeight() / 2.0F;
		float depthZ = -0.4F * getWidth();
		RotationAxis axis = RotationAxis.values()[(int) (2.0 * Math.random())];
		Rotate3dAnimation rotation = new Rotate3dAnimation(0.0F, -90.0F, centerX, centerY, 0.0F, 0.0F, depthZ, true, axis);
		rotation.setDuration(500L);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new SwapEndListener(this, newContent, axis));
		startAnimation(rotation);
	}
}
