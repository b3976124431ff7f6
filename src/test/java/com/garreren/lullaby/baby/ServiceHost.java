package com.garreren.lullaby.baby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for a screen under Robolectric: AudioService and AudioCacheService are created
 * for real and answer the screens' bindService calls; run() hands the intents the app started to
 * them, as the system would.
 */
final class ServiceHost {

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	final AudioCacheService cache;

	ServiceHost() {
		// Every track is a minute long, prepared in 10 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		audio = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		ShadowApplication host = shadowOf(app);
		Intent audioIntent = new Intent("com.garreren.lullaby.baby.audio.action.START", null, app, AudioService.class);
		host.setComponentNameAndServiceForBindServiceForIntent(audioIntent,
				new ComponentName(app, AudioService.class), audio.onBind(audioIntent));
		Intent cacheIntent = new Intent("com.garreren.lullaby.baby.AudioCache.action.START", null, app, AudioCacheService.class);
		host.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
	}

	/**
	 * Starts what the app asked to start (the services' own intents), then lets ms pass on the
	 * main thread.
	 */
	void run(long ms) {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (service.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
