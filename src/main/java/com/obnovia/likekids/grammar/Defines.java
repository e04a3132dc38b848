/*
 * Selects the app store build through the fixed s_market value and derives store-specific
 * behaviour from it: the product page link for a package and whether a licence check applies.
 */
package com.obnovia.likekids.grammar;

import java.util.Locale;

public class Defines {

	public enum Market {
		ANDROID,
		AMAZON,
		SAMSUNG;
		
		@Override
		public String toString() {
			// Gives lower-case names, so AMAZON prints as amazon; Locale.US keeps the result
			// independent of the device locale.
			return name().toLowerCase(Locale.US);
		}
	};
	
	public static final Market s_market = Market.ANDROID;

	public final static String PREFS_GENERAL = "General";
	public static String getMarketLink(String packageName) {

		if (Market.ANDROID.equals(s_market)) {
			return "http://market.android.com/details?id=" + packageName;
		}
		else if (Market.AMAZON.equals(s_market)) {
			return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
		}
		else if (Market.SAMSUNG.equals(s_market)) {
			// Samsung builds reuse the Android market link.
			return "http://market.android.com/details?id=" + packageName;
		}
		return null;
	}

	public static boolean needLicenceCheck() {

		return Market.ANDROID.equals(s_market) || Market.SAMSUNG.equals(s_market);
	}
}
