package com.garreren.lullaby.baby;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. onCreate sets the screen's content (setContentView hook), offers
 * Up in the action bar when isParentReachable, and hands the action bar's colour to
 * onToolbarSwatchReady once the screen's own onCreate has run.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether a screen has a parent screen to go Up to.
	 */
	public static class ParentChecker {

		/**
		 * True when a parent screen (one of getParentClassNamesArray, other than this one) can
		 * be under this one: the screen is not the first of its task. Up is a part of the
		 * "material" style only.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!"material".equals(style) || !(activity instanceof AndromoActivity) || activity.isTaskRoot()) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents != null) {
				for (String name : parents) {
					if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		// Posted, as a swatch arrives after the screen has built its views: the theme's
		// colorPrimary, or -1 when the theme gives no colour.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				TypedValue value = new TypedValue();
				int color = -1;
				if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
						&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT
						&& value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
					color = value.data;
				}
				onToolbarSwatchReady(color, -1);
			}
		});
	}

	/**
	 * Shows the title (a string resource) in the action bar.
	 */
	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setTitle(titleResId);
		}
	}

	/**
	 * Up goes back to the parent screen, which is under this one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends a screen's own onCreateOptionsMenu: the menu as the screen built it is shown. The flag
	 * asks for the base's shared items, of which this app has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean sharedItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The colours for the screen's controls: bgColor is the action bar's (-1 when none was
	 * found), textColor the colour for text and icons on it (-1: take it from the theme).
	 */
	protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

	/**
	 * Sets the screen's layout (setContentView(int)).
	 */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();
}
