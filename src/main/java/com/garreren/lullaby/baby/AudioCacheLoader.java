package com.garreren.lullaby.baby;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME on a worker thread
 * and answers with LOADED (FILENAME and the map in AUDIO_CACHE) or ERROR (FILENAME). A file that
 * does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garreren.lullaby.baby.extra.FILENAME");
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // A file cut short or naming an unknown status.
            map = null;
        }
        Intent broadcastIntent = new Intent("com.garreren.lullaby.baby.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.FILENAME", filename);
        if (map != null) {
            broadcastIntent.putExtra("com.garreren.lullaby.baby.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcastIntent);
    }
}
