/*
 * Tests, under Robolectric, the service that makes an audio item a ringtone. Each test builds an
 * intent with the item, its folder and a ringtone type, runs the service's handler on the test
 * thread, and reads back the action of the last broadcast. The success case then compares the
 * notification sound's bytes and stored path, and the failure case checks that no alarm sound was
 * set.
 */
package com.garreren.lullaby.baby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix shared by the extra keys and the result actions, so both match the service's names.
	 */
	private static final String S = "com.garreren.lullaby.baby.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	private String run(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(S + "AUDIO_ITEM", item);
		intent.putExtra(S + "AUDIO_FOLDER", folder);
		intent.putExtra(S + "RINGTONE_TYPE", type);
		// create() attaches the service before onHandleIntent runs synchronously, so its broadcast
		// is already recorded when the list is read.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast is checked; this throws if nothing was sent.
		Intent result = sent.get(sent.size() - 1);
		assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
		return result.getAction();
	}

	@Test
	public void bundledTrackBecomesTheNotificationSound() throws Exception {
		Playlist playlist = AudioServiceTest.shippedPlaylist(app);
		// Type 2 is RingtoneManager.TYPE_NOTIFICATION, which is why the notification default is
		// read next.
		assertEquals(S + "RINGTONE_SET", run(playlist.getItem(0), playlist.folder, 2));

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		byte[] track = app.getAssets().open(playlist.folder + "/brahms_lullaby.wav").readAllBytes();
		try (InputStream in = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(track, in.readAllBytes());
		}
		try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
			row.moveToFirst();
			String file = row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			// Passing file as the message shows the actual path when the check fails.
			assertTrue(file, file.contains("/Notifications/brahms_lullaby"));
		}
	}

	@Test
	public void missingFileBroadcastsError() {
		AudioItem item = new AudioItem("file:///nowhere/lullaby.wav", "Lost", "", AudioItem.TrackType.REMOTE);
		// Type 4 is TYPE_ALARM; the unreachable file URI makes the copy fail, so the alarm default
		// must stay unset.
		assertEquals(S + "ERROR", run(item, "", 4));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
