/*
 * Negative button of the download dialog: it only cancels the dialog, leaving the view's
 * downloading flag untouched.
 */
package com.calvidor.adsdk;

import android.content.DialogInterface;

final class CancelDownloadListener implements
		DialogInterface.OnClickListener {
	CancelDownloadListener(AdView adView) {

	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
