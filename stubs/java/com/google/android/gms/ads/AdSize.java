/*
 * Stand-in for Google Play services' ads AdSize, which no registry serves.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/** As wide as the screen, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
