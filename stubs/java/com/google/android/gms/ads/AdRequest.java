/*
 * Stand-in for the ad service's request (com.google.android.gms.ads). No ad server is asked: a
 * request is answered on the main looper, loaded while the device has a network, and a network
 * error when it has none.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

	interface Answer {
		void onAnswer(boolean loaded);
	}

	static void report(AdListener listener, boolean loaded) {
		if (listener == null) return;
		// Every failure reports a network error here; the real service can also report no fill.
		if (loaded) listener.onAdLoaded();
		else listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
	}

	@SuppressWarnings("deprecation")
	void send(Context context, final Answer answer) {
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final boolean online = info != null && info.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				answer.onAnswer(online);
			}
		});
	}
}
