/* Part of the Google Mobile Ads stand-ins: every load ends, on the main thread, in "no fill". */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
	static void report(final AdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
