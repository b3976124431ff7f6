package com.garreren.lullaby.baby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ProxySelector;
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
			} else if (service.equals(Audio139295_PlaylistManager.class.getName())) {
				manage(intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Audio139295's playlist manager does its work here, at once; what it fetches goes to a closed
	 * port on 127.0.0.1 (PlaylistManagersTest.LocalProxy), so nothing past this machine is asked.
	 */
	private static void manage(Intent intent) {
		ProxySelector before = ProxySelector.getDefault();
		try {
			ProxySelector.setDefault(new PlaylistManagersTest.LocalProxy());
			Robolectric.buildService(Audio139295_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			ProxySelector.setDefault(before);
		}
	}
}
