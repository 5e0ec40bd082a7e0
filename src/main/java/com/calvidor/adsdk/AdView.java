/*
 * Builds and drives one banner for a single AdInfo. The constructor chooses image bytes from the
 * shared cache, a fresh download or the bundled logo, shows them as an animated GIF or a static
 * bitmap with id 1, then adds the title (id 2), a brand label (id 3), a type icon and a hidden
 * spinner. onSizeChanged builds the plain, pressed and focus background bitmaps, and setPressed
 * and onFocusChanged swap between them. Touch, key and trackball input all lead to triggerClick,
 * which needs the view pressed and not downloading, plays a shrink animation on the image and
 * posts a runnable that opens the ad target. The downloading flag is shared with those small
 * runnable classes, which clear it when they finish.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * View that displays the image and title of an {@linkplain AdInfo}.
 * Implements the {@linkplain ClickListener} interface to support clicking.
 */
final class AdView extends RelativeLayout implements AnimationListener,
        ClickListener {

    /**
     * Shared by every instance: the bold face is used for the title and the regular face (below)
     * for the brand label.
     */
    private static final Typeface boldTypeface = Typeface.create(
            Typeface.SANS_SERIF, Typeface.BOLD);
    private static final Typeface regularTypeface = Typeface.create(
            Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * Animated image child. It is set only when the URL names a GIF and loading it succeeds; a
     * failed load and stopGif set it back to null, and ShowContentThread reads it.
     */
    GifView gifView = null;

    /**
     * Static image child, set by whichever image path yields a bitmap. Its id 1 is what the
     * title's RIGHT_OF rule points at.
     */
    private ImageView imageView = null;

    /**
     * Created whenever the ad is non-null; setTextColor uses it without a null check.
     */
    private TextView titleView;
    /**
     * Only created for ads with a non-empty title, so it stays null otherwise; onSizeChanged and
     * setPressed check for that.
     */
    private TextView brandView;

    /**
     * A 44x44 indeterminate spinner that starts invisible; ShowProgressThread shows it and
     * ShowContentThread hides it.
     */
    ProgressBar progressBar;

    /**
     * Built by onSizeChanged at the view's size. Default and press are both plain transparent
     * bitmaps and focus adds a border. savedBackground holds whatever was showing when the press
     * began, so release can restore it. recycleDrawables frees all four.
     */
    private Drawable defaultBackground = null;
    private Drawable pressBackground = null;
    private Drawable focusBackground = null;
    private Drawable savedBackground = null;

    /** Current ad that this view represents. */
    AdInfo ad;

    /**
     * Only written by setBackgroundColor; nothing in this class reads it back.
     */
    private int backgroundColor = 0xFF000000;
    /**
     * Always opaque. The title and brand label go back to this color when a press ends.
     */
    private int textColor = 0xFFFFFFFF;

    /**
     * Null when the context is not an Activity; triggerClick then skips the confirmation dialog.
     */
    private Activity activity;

    /**
     * Set by triggerClick while a click is being handled and cleared by the runnables it posts.
     * While it is true, setPressed(true) and further clicks are ignored.
     */
    boolean downloading;

    /**
     * Process-wide cache from AdCache.getInstance, keyed by the name derived from the image URL.
     */
    private AdCache imageCache;

    /**
     * Constructor for this class. Builds the image, title, progress and brand
     * views for the given ad.
     */
    public AdView(AdInfo ad, Context context, int width, int height,
            double scale) {
        super(context);

        try {
            // A ClassCastException is swallowed here, so any Context is accepted; only the
            // download dialog needs an Activity.
            activity = (Activity) context;
        } catch (Exception e) {

        }

        if (imageCache == null) {
            imageCache = AdCache.getInstance(context);
        }

        this.ad = ad;
        // Stores this view as the ad's clickListener, so code holding the ad, such as the redirect
        // thread openTarget starts, can reach onClickStart and onClickEnd.
        ad.clickListener = this;

        defaultBackground = null;
        pressBackground = null;
        focusBackground = null;
        progressBar = null;
        downloading = false;

        if (ad != null) {
            // Make image and text views.
            this.setFocusable(true);
            this.setClickable(true);

            ByteArrayInputStream imageStream = null;

            String title = null;
            // Stays 0 for a null title and drives the layout: 0 means the image gets no margins
            // and no brand label is added, and over 15 selects the ellipsized full-width title.
            int titleLength = 0;

            if (ad.getTitle() != null) {
                title = ad.getTitle();
                titleLength = title.length();
            }
            try {
                String remoteUrl = ad.getImageUrl();
                if (remoteUrl != null) {
                    if (gifView != null) {
                        if (gifView.getBackground() != null) {
                            ((BitmapDrawable) gifView.getBackground())
                                    .getBitmap().recycle();
                            gifView.getBackground().setCallback(null);
                            gifView.setBackgroundDrawable(null);
                        }
                    }
                    if (imageView != null) {
                        if (imageView.getBackground() != null) {
                            ((BitmapDrawable) imageView.getBackground())
                                    .getBitmap().recycle();
                            imageView.getBackground().setCallback(null);
                            imageView.setBackgroundDrawable(null);
                        }
                    }
                    byte[] data = null;
                    if (remoteUrl.length() != 0) {
                        // Cache key is the text between the last '/' and the last '.',
                        // lower-cased, then the hash of the whole URL, so that pictures of one
                        // name in other folders keep apart: ".../Banner.GIF" gives "banner_"
                        // and the hash. With no '.' after the last '/', substring throws and the
                        // outer catch leaves the view without an image.
                        String fileName = remoteUrl.substring(
                                remoteUrl.lastIndexOf("/") + 1,
                                remoteUrl.lastIndexOf(".")).toLowerCase()
                                + "_" + Integer.toHexString(remoteUrl.hashCode());
                        // On a cache hit the stored bytes are used. A null or empty entry leaves
                        // imageStream null, so decoding falls back to the logo.
                        if (imageCache.contains(fileName)) {
                            data = imageCache.get(fileName);
                            if (data != null && data.length > 0) {
                                imageStream = new ByteArrayInputStream(data);
                            }
                        } else {
                            // On a miss the bytes are downloaded, and downloadImage also stores
                            // them under the same key.
                            data = downloadImage(remoteUrl);
                            if (data != null && data.length > 0) {
                                imageStream = new ByteArrayInputStream(data);
                            }
                        }
                    } else {
                        String imageName = "adwo_logo.png";
                        BitmapFactory.decodeStream(getContext().getAssets()
                                .open(imageName));
                    }

                    // GIF detection is a substring test on the URL in all-lower or all-upper case
                    // only. Any other URL takes the static bitmap branch.
                    if (remoteUrl.contains(".gif")
                            || remoteUrl.contains(".GIF")) {
                        // The GIF takes the full banner size from the caller. With a title the
                        // margin is half the height: height 48 gives margin 24, so left 12, top
                        // 24, bottom 24.
                        LayoutParams imageParams = new LayoutParams(width,
                                height);
                        if (titleLength <= 0) {
                            imageParams.setMargins(0, 0, 0, 0);
                        } else {
                            int margin = height / 2;
                            imageParams.setMargins(margin / 2, margin, 0,
                                    margin);
                        }
                        imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                        gifView = new GifView(context);

                        try {
                            // Any exception while loading or adding the GIF lands in the catch
                            // below, which drops gifView and builds a static image instead.
                            gifView.setSource(imageStream);

                            gifView.setLayoutParams(imageParams);
                            // Id 1 is the anchor that the title's RIGHT_OF rule refers to.
                            gifView.setId(1);
                            this.addView(gifView);
                        } catch (Exception e) {
                            e.printStackTrace();
                            gifView = null;

                            // Fall back to a static image of the same data,
                            // or the bundled logo.
                            Bitmap defaultBitmap = BitmapFactory
                                    .decodeStream(imageStream);
                            // When the same bytes won't decode as a bitmap either, the bundled
                            // logo is shown.
                            if (defaultBitmap == null) {
                                defaultBitmap = BitmapFactory
                                        .decodeStream(getContext()
                                                .getAssets()
                                                .open("adwo_logo.png"));
                            }
                            if (defaultBitmap != null) {
                                int w;
                                int h;
                                h = defaultBitmap.getHeight();
                                w = defaultBitmap.getWidth();
                                // Scaling truncates to int: a 40x30 bitmap at scale 1.5 becomes
                                // 60x45.
                                w *= scale;
                                h *= scale;

                                LayoutParams imageParams2 = new LayoutParams(
                                        w, h);
                                if (titleLength <= 0) {
                                    imageParams2.setMargins(0, 0, 0, 0);
                                } else {
                                    // Centers the image vertically: height 48 with h 38 gives
                                    // margin 5, so top and bottom are 5 and left is 2. If h
                                    // exceeds height, the margin goes negative.
                                    int margin = (height - h) / 2;
                                    imageParams2.setMargins(margin / 2, margin, 0,
                                            margin);
                                }
                                imageParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                                imageView = new ImageView(context);
                                imageView.setLayoutParams(imageParams2);
                                imageView
                                        .setBackgroundDrawable(new BitmapDrawable(
                                                defaultBitmap));

                                imageView.setId(1);
                                this.addView(imageView);
                            }
                        }

                    } else {
                        // A null imageStream or bytes that can't be decoded give a null bitmap,
                        // which switches to the bundled logo.
                        Bitmap defaultBitmap = BitmapFactory
                                .decodeStream(imageStream);

                        if (defaultBitmap == null) {
                            defaultBitmap = BitmapFactory
                                    .decodeStream(getContext().getAssets().open(
                                            "adwo_logo.png"));
                        }
                        if (defaultBitmap != null) {
                            int w;
                            int h;
                            h = defaultBitmap.getHeight();
                            w = defaultBitmap.getWidth();
                            w *= scale;
                            h *= scale;

                            LayoutParams imageParams = new LayoutParams(w, h);

                            if (titleLength <= 0) {
                                imageParams.setMargins(0, 0, 0, 0);
                            } else {
                                int margin = (height - h) / 2;
                                imageParams.setMargins(margin / 2, margin, 0,
                                        margin);
                            }

                            imageParams
                                    .addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                            imageView = new ImageView(context);
                            imageView.setLayoutParams(imageParams);
                            imageView
                                    .setBackgroundDrawable(new BitmapDrawable(
                                            defaultBitmap));

                            imageView.setId(1);

                            this.addView(imageView);
                        }
                    }
                } else {
                    // Text only ad: show the bundled logo next to the title.
                    if (titleLength > 0) {
                        // Ad with no image URL: the logo is shown only when there is a title, and
                        // it always gets centering margins, since this path only runs with a
                        // title.
                        String imageName = "adwo_logo.png";
                        InputStream in = getContext().getAssets().open(imageName);
                        Bitmap defaultBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        if (defaultBitmap != null) {
                            int h;
                            int w;
                            h = defaultBitmap.getHeight();
                            w = defaultBitmap.getWidth();
                            w *= scale;
                            h *= scale;

                            LayoutParams params = new LayoutParams(w, h);
                            // Same centering as above: height 48 with a 38-pixel logo gives top
                            // and bottom 5 and left 2.
                            int m = (height - h) / 2;
                            params.setMargins(m / 2, m, 0, m);

                            imageView = new ImageView(context);
                            imageView.setLayoutParams(params);
                            imageView.setBackgroundDrawable(new BitmapDrawable(
                                    defaultBitmap));
                            imageView.setId(1);

                            this.addView(imageView);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while building the image, including an Error such as running out of
                // memory during decoding or the cache-key substring throwing, is logged.
                // Construction then continues with the title only.
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, after success and after an exception, so the byte stream is
                // always closed.
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // Titles over 15 characters fill the remaining width and end with an ellipsis. Shorter
            // titles wrap their content.
            if (titleLength > 15) {
                titleView = new TextView(context);

                titleView.setText(ad.getTitle());
                titleView.setTypeface(boldTypeface);
                titleView.setTextColor(textColor);
                // Size grows one unit per 5 pixels of height, with integer division: height 48
                // gives 14 + (9 - 10) = 13, and height 75 takes the taller rule, 16 + 5 = 21.
                float ts = 14 + (height / 5 - 10);
                if (height > 60) {
                    ts = 16 + (height / 5 - 10);
                }

                titleView.setTextSize(ts);
                titleView.setEllipsize(TruncateAt.END);
                titleView.setSingleLine(true);
                LayoutParams params = new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT);
                // Only the static imageView anchors the title. When a GIF is shown, the title gets
                // no RIGHT_OF rule.
                if (imageView != null) {
                    params.addRule(RelativeLayout.RIGHT_OF, 1);
                }
                // The top margin is a third of the height minus 10: height 48 gives 16 - 10 = 6.
                params.setMargins(6, (int) (height / 3.0) - 10, 0, 0);
                titleView.setLayoutParams(params);
                titleView.setId(2);
                this.addView(titleView);

            } else {
                titleView = new TextView(context);
                titleView.setText(ad.getTitle());
                titleView.setTypeface(boldTypeface);
                titleView.setTextColor(textColor);
                // Short titles run larger: height 50 gives 16, and height 75 gives 16 + 5 + 2 =
                // 23.
                float ts = 16 + (height / 5 - 10);

                if (height > 60) {
                    ts += 2;
                }
                titleView.setTextSize(ts);
                titleView.setSingleLine(true);
                LayoutParams params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                if (imageView != null) {
                    params.addRule(RelativeLayout.RIGHT_OF, 1);
                }
                params.setMargins(6, (int) (height / 3.0) - 10, 0, 0);
                titleView.setLayoutParams(params);
                titleView.setId(2);
                this.addView(titleView);
            }
            // A fixed 44x44 spinner, with the same margin on left, top and bottom: height 48 gives
            // 2.
            LayoutParams params = new LayoutParams(44, 44);
            int m = (height - 44) / 2;
            params.setMargins(m, m, 0, m);
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(params);
            progressBar.setVisibility(INVISIBLE);
            this.addView(progressBar);

            // The brand label and type icon appear only for ads with a title.
            if (titleLength > 0) {

                brandView = new TextView(context);
                brandView.setGravity(Gravity.RIGHT);
                brandView.setTypeface(regularTypeface);
                brandView.setTextColor(textColor);
                brandView.setTextSize(10);
                brandView.setText("Acme");

                brandView.setId(3);
                params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                // Puts the label near the bottom: scale 1.5 gives (int) 3.0 = 3, so the top margin
                // is height - 18, e.g. 57 for height 75.
                params.setMargins(0, height
                        - 6 * (int) (scale * 2), 6, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                brandView.setLayoutParams(params);
                this.addView(brandView);

                // This local shadows the imageView field, so the type icon is never the
                // click-animation target or the title anchor.
                ImageView imageView = new ImageView(context);
                Bitmap b = null;
                try {
                    // The asset is chosen by ad type; type 3 loads "t3.png". A missing asset is
                    // logged and no icon is added.
                    InputStream in = getContext().getAssets()
                            .open("t" + ad.type + ".png");
                    b = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (b != null) {
                    // The icon is sized to 31 scaled pixels, but its margin is worked out from the
                    // unscaled bitmap height.
                    int m2 = (height - b.getHeight()) / 2;
                    params = new LayoutParams((int) (31 * scale),
                            (int) (31 * scale));
                    params.setMargins(m2, m2, 0, m2);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    imageView.setLayoutParams(params);
                    imageView
                            .setBackgroundDrawable(new BitmapDrawable(
                                    b));
                    this.addView(imageView);
                }
            }

        }
        // Runs after layout, so the title ends up opaque white. The background call only records
        // black.
        this.setTextColor(0xffffffff);
        this.setBackgroundColor(0xff000000);
    }

    /**
     * Changes the ad text color to the given ARGB value. The color is forced
     * opaque.
     */
    public final void setTextColor(int color) {
        // OR-ing in the alpha byte makes any input opaque: 0x00336699 becomes 0xFF336699.
        textColor = 0xFF000000 | color;
        titleView.setTextColor(textColor);
        postInvalidate();
    }

    /**
     * Changes the background color to the given ARGB value. The color is forced
     * opaque.
     */
    @Override
    public final void setBackgroundColor(int color) {
        // Overrides the platform method without calling super, so it only records the value. The
        // actual background stays whatever onSizeChanged and setPressed set.
        backgroundColor = 0xFF000000 | color;
    }

    /**
     * Returns the {@linkplain AdInfo} this view is currently representing.
     */
    protected final AdInfo getAd() {
        return ad;
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (brandView != null) {
            // The brand label is made visible on each size change, before the zero-size check
            // below.
            brandView.setVisibility(VISIBLE);
        }

        try {
            // Bitmap.createBitmap rejects a zero width or height, so no drawables are built until
            // the view has a real size.
            if (w == 0 || h == 0) {
                return;
            }

            Rect rect = new Rect(0, 0, w, h);
            // The bitmaps for the previous size are recycled before being replaced, so each resize
            // frees the old set.
            recycleDrawables();
            defaultBackground = createStateDrawable(rect, false);
            pressBackground = createStateDrawable(rect, false);

            focusBackground = createStateDrawable(rect, true);

            this.setBackgroundDrawable(defaultBackground);
        } catch (Error e) {
            return;
        }

    }

    /**
     * Creates a state drawable for the background of this object.
     *
     * @param rect
     *            bounds of the rectangle to build.
     * @param focused
     *            true if this is a focused state (adds a border), false
     *            otherwise.
     */
    private static Drawable createStateDrawable(Rect rect,
            boolean focused) {
        // A transparent bitmap the size of the view. Unfocused states stay blank.
        Bitmap b = Bitmap.createBitmap(rect.width(), rect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        if (focused) {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(0xFFEE7F27);
            borderPaint.setStyle(Paint.Style.STROKE);
            // A 3-pixel stroke along a rounded rectangle on the bitmap's edge, in one fixed opaque
            // color. Half the stroke falls outside the bitmap and is clipped.
            borderPaint.setStrokeWidth(3);
            borderPaint
                    .setPathEffect(new CornerPathEffect(3));

            Path path = new Path();
            RectF rectF = new RectF(rect);
            path.addRoundRect(rectF, 3, 3, Path.Direction.CW);
            canvas.drawPath(path, borderPaint);
        }
        return new BitmapDrawable(b);
    }

    /** Downloads the image at the given URL and stores it in the cache. */
    private synchronized byte[] downloadImage(String remoteUrl) {
        // This must build the same key as the constructor, so that a later contains() finds the
        // stored bytes.
        String imageName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1,
                remoteUrl.lastIndexOf(".")).toLowerCase()
                + "_" + Integer.toHexString(remoteUrl.hashCode());
        URL url;
        try {
            // A malformed URL returns null. The constructor then has no stream and falls back to
            // the logo.
            url = new URL(remoteUrl);
        } catch (MalformedURLException e) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            // SdkConfig's user agent is always sent; the cookie only when one is set.
            conn.setRequestProperty("User-Agent", SdkConfig.userAgent);
            if (SdkConfig.cookie != null) {
                conn.setRequestProperty("Cookie", SdkConfig.cookie);
            }

            conn.setDoInput(true);
            conn.connect();

            is = conn.getInputStream();

            int c;
            // Copies the response one byte at a time into memory until end of stream.
            while ((c = is.read()) != -1) {
                baos.write(c);
            }

            is.close();
        } catch (IOException e) {
            // Any I/O failure returns null and caches nothing. The finally block still
            // disconnects.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        byte[] imageBytes = baos.toByteArray();
        // Only a non-empty body is cached and returned. A failed put is ignored, so the bytes are
        // still shown this time.
        if (imageBytes != null && imageBytes.length > 0) {
            try {
                imageCache.put(imageName, imageBytes);
            } catch (Exception e) {

            }
            return imageBytes;
        } else {
            return null;
        }
    }

    /**
     * Frees the background bitmaps and detaches the image drawables from their views. The image
     * bitmaps themselves are not recycled here.
     */
    public final void release() {
        recycleDrawables();
        if (gifView != null) {
            if (gifView.getBackground() != null) {
                gifView.getBackground().setCallback(null);
                gifView.setBackgroundDrawable(null);
            }
        }

        if (imageView != null) {
            if (imageView.getBackground() != null) {
                imageView.getBackground().setCallback(null);
                imageView.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Recycles each background bitmap still held, including the one saved during a press, and
     * nulls the fields so a second call does nothing.
     */
    private void recycleDrawables() {
        if (defaultBackground != null)
            ((BitmapDrawable) defaultBackground).getBitmap().recycle();
        if (focusBackground != null)
            ((BitmapDrawable) focusBackground).getBitmap().recycle();
        if (pressBackground != null)
            ((BitmapDrawable) pressBackground).getBitmap().recycle();

        defaultBackground = null;
        pressBackground = null;
        focusBackground = null;
        if (savedBackground != null) {
            ((BitmapDrawable) savedBackground).getBitmap().recycle();
        }
        savedBackground = null;
    }

    /**
     * Does nothing after stopGif, because stopGif clears gifView.
     */
    public final void startGif() {
        if (gifView != null) {
            gifView.start();
        }
    }

    /**
     * Stopping is final here: gifView is dropped, so later startGif calls, the click animation and
     * ShowContentThread no longer reach it.
     */
    public final void stopGif() {
        if (gifView != null) {
            gifView.stop();
            if (gifView.getBackground() != null) {
                gifView.getBackground().setCallback(null);
                gifView.setBackgroundDrawable(null);
            }
            gifView = null;
        }

    }

    /**
     * post runs the runnable on the view's UI thread, so these ClickListener callbacks may be
     * called from any thread. End hides the spinner and start shows it.
     */
    @Override
    public final void onClickEnd() {
        post(new ShowContentThread(this));
    }

    @Override
    public final void onClickStart() {
        post(new ShowProgressThread(this));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter or D-pad center presses the view. The matching key-up then clicks, because
        // triggerClick requires the pressed state set here.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Simulate button until the trigger fires.
            setPressed(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Clicked when the trigger fires.
            this.triggerClick();
        }
        // Any key release clears the press, after the click has had its chance.
        setPressed(false);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Down presses, moving outside the view unpresses so lifting there won't click, and cancel
        // unpresses.
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            float newX = event.getX();
            float newY = event.getY();
            // The event's coordinates are the view's own, so its bounds start at 0.
            int left = 0;
            int top = 0;
            int right = getWidth();
            int bottom = getHeight();
            if (newX < left || newX > right || newY < top || newY > bottom) {
                setPressed(false);
            } else {
                setPressed(true);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Clicks only if the press survived. setPressed(false) afterwards does nothing when
            // triggerClick has already cleared it.
            if (isPressed()) {
                triggerClick();
            }
            setPressed(false);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        // The event is still dispatched normally to the children after the press handling.
        return super.dispatchTouchEvent(event);
    }

    public final boolean dispatchTrackballEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A trackball release clicks only with focus, and triggerClick also requires the view
            // to still be pressed.
            if (hasFocus()) {
                triggerClick();
            }
            setPressed(false);
        }
        return super.onTrackballEvent(event);
    }

    @Override
    protected final void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Support focus input by changing the background colors.
        if (gainFocus) {
            // Before the first onSizeChanged these drawables are null, so a focus change then
            // clears the background.
            this.setBackgroundDrawable(focusBackground);
        } else {
            this.setBackgroundDrawable(defaultBackground);
        }
    }

    @Override
    public final void setPressed(boolean p) {
        // While a click is being handled the view refuses to look pressed, which also makes
        // triggerClick return early.
        if (p && downloading) {
            return;
        }
        // Ignoring repeats keeps a second press from overwriting savedBackground with
        // pressBackground.
        if (isPressed() == p) {
            return;
        }
        Drawable nextBackground;
        int color = textColor;
        if (p) {
            // Remembers the current background, default or focus, so release can restore it.
            savedBackground = getBackground();
            nextBackground = pressBackground;

            // Pressed text turns opaque black; release restores textColor.
            color = 0xFF000000;
        } else {
            nextBackground = savedBackground;
        }

        this.setBackgroundDrawable(nextBackground);
        if (titleView != null) {
            titleView.setTextColor(color);
        }
        if (brandView != null) {
            brandView.setTextColor(color);
        }

        super.setPressed(p);

        invalidate();

    }

    /** This fires the Ad once a click is detected. */
    private void triggerClick() {
        // Acts only while pressed, and clears the press first so the saved background is back
        // before the animation runs.
        if (ad == null) {
            return;
        }
        if (isPressed()) {
            setPressed(false);
        } else {
            return;
        }

        // Guards against a second click while one is being handled. The flag is cleared by
        // whichever runnable finishes the action.
        if (downloading) {
            return;
        } else {
            downloading = true;
        }

        // With no image to animate, the target opens at once and downloading is cleared
        // immediately.
        if (gifView != null || imageView != null) {

            AnimationSet animationSet = new AnimationSet(true);

            float x = 20;
            float y = 20;
            ScaleAnimation scaleAnimation;

            // Pivots at the image's center; if both views exist, imageView's center wins.
            if (gifView != null) {
                x = gifView.getWidth() / 2.0f;
                y = gifView.getHeight() / 2.0f;
                gifView.stop();
            }
            if (imageView != null) {
                x = imageView.getWidth() / 2.0f;
                y = imageView.getHeight() / 2.0f;
            }

            // Two stages about that pivot: grow to 1.2x over 200 ms, then from 200 ms shrink to
            // near zero over 299 ms. That is about 499 ms in all, so the 500 ms delays below start
            // the action after it ends.
            scaleAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, x, y);

            scaleAnimation.setDuration(200);
            animationSet.addAnimation(scaleAnimation);

            scaleAnimation = new ScaleAnimation(1.2f, 0.001f, 1.2f, 0.001f, x, y);
            scaleAnimation.setDuration(299);
            scaleAnimation.setStartOffset(200);
            scaleAnimation.setAnimationListener(this);

            animationSet.addAnimation(scaleAnimation);

            if (gifView != null) {
                gifView.startAnimation(animationSet);
            }
            if (imageView != null) {
                imageView.startAnimation(animationSet);
            }
            // Type 3 takes the download path. With an Activity and SdkConfig.confirmDownload it
            // first asks in a dialog, whose positive button opens the target through
            // DownloadConfirmListener; otherwise it proceeds after 500 ms.
            if (ad.type == 3) {

                if (activity != null && SdkConfig.confirmDownload) {
                    new AlertDialog.Builder(activity)
                            .setTitle("文件下载提示")
                            .setCancelable(false)
                            .setMessage("是否下载该文件？")
                            .setPositiveButton(
                                    "下载",
                                    new DownloadConfirmListener(
                                            this))
                            .setNegativeButton("取消",
                                    new CancelDownloadListener(this)).show();

                } else {
                    this.postDelayed(new StartDownloadThread(this), 500);
                }

            }
            // Every other type opens the target 500 ms later.
            if (ad.type != 3) {
                this.postDelayed(new ClickActionThread(this), 500);
            }

        } else {
            ad.openTarget();
            downloading = false;
        }
    }

    /**
     * The listener is registered only on the shrink stage, and all three callbacks do nothing.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {

    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }
}
