/*
 * Stand-in for the ad service's interstitial (com.google.android.gms.ads). loadAd is answered
 * through AdRequest; show() uses up the loaded ad and reports it opened, then closed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private final Context m_context;
	private AdListener m_listener;
	private boolean m_loaded;

	public InterstitialAd(Context context) {
		m_context = context;
	}
	public void setAdUnitId(String adUnitId) {
	}
	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}
	public String getMediationAdapterClassName() {
		return null;
	}
	public void loadAd(AdRequest request) {
		m_loaded = false;
		request.send(m_context, new AdRequest.Answer() {
			public void onAnswer(boolean loaded) {
				m_loaded = loaded;
				AdRequest.report(m_listener, loaded);
			}
		});
	}
	public boolean isLoaded() {
		return m_loaded;
	}
	public void show() {
		if (!m_loaded) return;
		m_loaded = false;
		if (m_listener == null) return;
		// Closes at once; a real interstitial closes when dismissed.
		m_listener.onAdOpened();
		m_listener.onAdClosed();
	}
}
