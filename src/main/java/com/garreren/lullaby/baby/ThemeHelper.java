package com.garreren.lullaby.baby;

import android.content.Context;

/**
 * The app's theme: the style the manifest gives the app, and its title.
 */
final class ThemeHelper {

	private ThemeHelper() {
	}

	/**
	 * The app's theme (a style resource id).
	 */
	static int getIndex(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * The title of a theme of the app. The app has one theme, titled with the app's name.
	 */
	static String getTitle(Context context, int index) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
