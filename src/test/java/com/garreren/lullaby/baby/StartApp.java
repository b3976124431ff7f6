package com.garreren.lullaby.baby;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, with Robolectric as the host (mvn -B test -Dtest=StartApp),
 * and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void audio139286() {
		ServiceHost host = new ServiceHost();
		Activity screen = Robolectric.buildActivity(Audio139286.class).setup().get();
		host.run(100);
		print(screen);
	}

	@Test
	public void audio139295() {
		ServiceHost host = new ServiceHost();
		Activity screen = Robolectric.buildActivity(Audio139295.class).setup().get();
		// The playlist manager's LOAD (no saved list yet), EXPAND and SAVE.
		host.run(100);
		host.run(100);
		host.run(100);
		print(screen);
	}

	/**
	 * The action bar's title, the rows (the current one marked "*"), and the controls.
	 */
	static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getActionBar().getTitle());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			System.out.println((row.findViewById(R.id.row_current).getVisibility() == View.VISIBLE ? " * " : "   ")
					+ ((TextView) row.findViewById(R.id.row_title)).getText());
		}
		System.out.println("now playing: \"" + text(screen, R.id.track_title) + "\"  "
				+ text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
		System.out.println("buttons: " + shown(screen, R.id.indicator_shuffle, "shuffle") + shown(screen, R.id.prev, "prev")
				+ shown(screen, R.id.play, "play") + shown(screen, R.id.pause, "pause") + shown(screen, R.id.next, "next")
				+ shown(screen, R.id.indicator_repeat, "repeat"));
	}

	private static CharSequence text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}

	private static String shown(Activity screen, int id, String name) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE ? "[" + name + "] " : "";
	}
}
