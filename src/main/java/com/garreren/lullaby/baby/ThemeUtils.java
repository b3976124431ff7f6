package com.garreren.lullaby.baby;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource (e.g. a style) that the context's theme gives for attr, 0 when none.
	 */
	static int getAttrResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, false)
				&& value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/**
	 * A theme of the context's resources with the style themeResId applied.
	 */
	static Resources.Theme resolveTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour (android:textColorPrimary), white when it has none.
	 */
	static int getForegroundColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/**
	 * activeColor faded by the theme's android:disabledAlpha (0.5 when it has none).
	 */
	static int getInactiveColor(Resources.Theme theme, int activeColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
				Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

	/**
	 * The colour that the context's theme gives for attr, 0 when none.
	 */
	static int getAttrColor(Context context, int attr) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
