/*
 * Stand-in for the ad service's ad sizes (com.google.android.gms.ads): the two that AdBanner uses,
 * in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int m_width;
	private final int m_height;

	public AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}
	public int getWidth() {
		return m_width;
	}
	public int getHeight() {
		return m_height;
	}
}
