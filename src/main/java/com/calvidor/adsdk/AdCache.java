/*
 * Stores ad pictures as files named by the caller in an "adwo" folder under the app's cache
 * directory, so a picture already fetched can be read back instead of downloaded again. One
 * instance is shared, and the first getInstance call's context fixes the folder.
 */
package com.calvidor.adsdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Ad pictures kept by name in the app's cache folder, so that each is downloaded once.
 */
final class AdCache {

	private static AdCache instance;

	private final File dir;

	private AdCache(Context context) {
		dir = new File(context.getCacheDir(), "adwo");
		dir.mkdirs();
	}

	static synchronized AdCache getInstance(Context context) {
		if (instance == null) {
			instance = new AdCache(context);
		}
		return instance;
	}

	boolean contains(String name) {
		return new File(dir, name).isFile();
	}

	byte[] get(String name) {
		try {
			return AdConfig.readAll(new FileInputStream(new File(dir, name)));
		} catch (IOException e) {
			// An absent or unreadable file gives null.
			return null;
		}
	}

	void put(String name, byte[] data) throws IOException {
		FileOutputStream fos = new FileOutputStream(new File(dir, name));
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}
}
