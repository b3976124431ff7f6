package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the obfuscated support class android.support.v4.view.g, which cannot be had
 * here: it only starts and stops the spinner on a menu item (the screens' refresh item), handing
 * on to the framework's MenuItem action view.
 */
public final class g {

	private g() {
	}

	/**
	 * Starts the spinner: the item shows a small indeterminate progress bar in its place.
	 */
	public static void b(MenuItem item) {
		item.setActionView(com.garreren.lullaby.baby.R.layout.refresh_spinner);
	}

	/**
	 * Stops the spinner: the item shows its own title or icon again.
	 */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
