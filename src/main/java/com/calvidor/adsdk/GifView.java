/*
 * Plays an animated picture by reading the whole stream, decoding it with ImageDecoder and showing
 * the resulting AnimatedImageDrawable. start and stop pass through to that drawable and do nothing
 * before setSource has succeeded.
 */
package com.calvidor.adsdk;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Plays an animated GIF.
 */
final class GifView extends ImageView {

	private AnimatedImageDrawable animation;

	GifView(Context context) {
		super(context);
	}

	/**
	 * Decodes the GIF; throws when the data is not an animation it can play.
	 */
	void setSource(InputStream in) throws IOException {
		Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer
				.wrap(AdConfig.readAll(in))));
		// A still picture decodes to some other Drawable and is refused, which leaves any earlier
		// animation in place.
		if (!(d instanceof AnimatedImageDrawable)) {
			throw new IOException("Not an animated image");
		}
		animation = (AnimatedImageDrawable) d;
		setImageDrawable(animation);
	}

	void start() {
		if (animation != null) {
			animation.start();
		}
	}

	void stop() {
		if (animation != null) {
			animation.stop();
		}
	}
}
