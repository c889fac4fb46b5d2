/*
 * Stand-in for the ad service's listener (com.google.android.gms.ads), which no registry here
 * serves. Only the callbacks that AdBanner and AdInterstitial override.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
	public void onAdFailedToLoad(int errorCode) {
	}
	public void onAdLeftApplication() {
	}
	public void onAdOpened() {
	}
	public void onAdLoaded() {
	}
}
