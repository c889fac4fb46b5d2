/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads): a plain box, coloured
 * by its size.
 * loadAd is answered through AdRequest; while paused, the answer waits for resume().
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private AdListener m_listener;
	private boolean m_paused;
	private Boolean m_pending;

	public AdView(Context context) {
		super(context);
	}
	public void setAdSize(AdSize size) {
		setBackgroundColor(size == AdSize.BANNER ? 0xFFFFC107 : 0xFF7E57C2);
	}
	/**
	 * Ignores the ID; the real AdView keeps it and needs it before loadAd.
	 */
	public void setAdUnitId(String adUnitId) {
	}
	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}
	public String getMediationAdapterClassName() {
		return null;
	}
	public void loadAd(AdRequest request) {
		request.send(getContext(), new AdRequest.Answer() {
			public void onAnswer(boolean loaded) {
				m_pending = loaded;
				if (!m_paused) deliver();
			}
		});
	}
	public void pause() {
		m_paused = true;
	}
	public void resume() {
		m_paused = false;
		deliver();
	}
	public void destroy() {
		m_listener = null;
		m_pending = null;
	}
	private void deliver() {
		if (m_pending == null || m_listener == null) return;
		boolean loaded = m_pending;
		m_pending = null;
		AdRequest.report(m_listener, loaded);
	}
}
