package com.garreren.lullaby.baby;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad helper, whose ad network cannot be had here: it shows no ad, and the
 * ad space stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would put an ad into adLayout; shows none.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would load a new ad; there is none.
	 */
	public static void refresh() {
	}
}
