package com.garreren.lullaby.baby;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME on a worker thread and answers
 * with SAVED, CANCELLED (no map was given, nothing is written) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.garreren.lullaby.baby.extra.AUDIO_CACHE");
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.garreren.lullaby.baby.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
