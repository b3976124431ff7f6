/*
 * Runs each request on the IntentService's worker thread: it reads the track, folder and sound
 * type from the intent extras, picks the shared folder for the type, then opens the track's bytes
 * and inserts a MediaStore row for it. The bytes are copied into that row before RingtoneManager
 * is pointed at it, and one broadcast always reports the outcome.
 */
package com.garreren.lullaby.baby;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a bundled asset,
 * or the file at its address) through MediaStore into the shared Ringtones, Notifications or
 * Alarms folder and hands that entry to RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when
 * it cannot.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Intent extra keys for the request; RINGTONE_SET and ERROR are the two result actions.
	 */
	static final String AUDIO_ITEM = "com.garreren.lullaby.baby.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.garreren.lullaby.baby.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.garreren.lullaby.baby.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.garreren.lullaby.baby.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// With no type given the track becomes the ringtone; any type other than notification or
		// alarm also goes to the Ringtones folder.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR, so any exception before the last step is reported as a failure.
		String action = ERROR;
		String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		// For example, a uri of sounds/lullaby.mp3 gives lullaby.mp3, which serves as display
		// name, file name and MIME guess.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// Asset tracks are read from assets under the playlist's folder, e.g. folder/lullaby.mp3.
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
				: new URL(item.uri).openStream()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Exactly one of these three flags is true, matching the type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// MediaStore writes the file into the shared folder (from Android 10 it takes no path).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				// Before Android 10 the folder must exist for the DATA path to be written.
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			// Runs only after the copy's stream has closed, so the new default points at a
			// complete file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = RINGTONE_SET;
		} catch (IOException | SecurityException e) {
			// action stays ERROR
		}
		Intent result = new Intent(action);
		// The same category is added to both outcomes.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}
}
