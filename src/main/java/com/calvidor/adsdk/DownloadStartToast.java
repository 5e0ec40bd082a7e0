/*
 * Shows a long toast saying a file download has started, naming the file and the adwo folder on
 * external storage. AdPopupView posts it with runOnUiThread because toasts must be shown from the
 * UI thread.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

final class DownloadStartToast implements Runnable {
	private final Activity activity;
	private final String message;

	DownloadStartToast(AdPopupView adPopup, Activity a, String message) {
		this.activity = a;
		this.message = message;
	}

	public void run() {
		Toast.makeText(
				this.activity,
				"开始下载\n" + this.message + "\n至目录"
						+ Environment.getExternalStorageDirectory() + "/adwo/",
				Toast.LENGTH_LONG).show();
	}
}
