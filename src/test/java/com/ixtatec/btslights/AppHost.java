/*
 * Each test builds one host through launch, which must come first. The constructor clears static
 * state, registers the shipped media, creates both services and maps their binders; launch then
 * starts the screen. After each action, tests call run or runUntil, which drain the main looper
 * and hand every started-service intent to deliver. There startId counts starts across both
 * services, and any other service is built fresh, run once and destroyed.
 */
package com.ixtatec.btslights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does on a device and Robolectric does not: it launches the screen
 * from the manifest's launch intent, creates and binds the services that the app binds, runs each
 * service intent that the app starts (an IntentService's onHandleIntent on the calling thread),
 * and runs the main looper.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	/**
	 * Replaced by recreate, so tests read activity again after a rotation.
	 */
	ActivityController<Audio549703> controller;
	Audio549703 activity;
	/**
	 * Shared by both services, so every delivered start gets the next id: 1, 2, 3 and so on.
	 */
	private int startId;

	private AppHost() {
		// Each test is a new process: no broadcast receiver of an earlier test's services and
		// screen (LocalBroadcastManager's singleton) and no cache map of its registry is left.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Registered before any service or screen exists, so the first player already finds the
		// durations.
		registerShippedMedia();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(null));
		// The call above sets the binder for every bind; the cache service's intent gets its own.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** Creates the services, then starts the screen that the launch intent names. */
	static AppHost launch() {
		AppHost host = new AppHost();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// Fails fast if the manifest's launcher is not Audio549703, since every test drives that
		// screen.
		if (!Audio549703.class.getName().equals(launch.getComponent().getClassName())) {
			throw new IllegalStateException("launcher is " + launch.getComponent());
		}
		host.controller = Robolectric.buildActivity(Audio549703.class, launch).setup();
		host.activity = host.controller.get();
		host.run();
		return host;
	}

	/**
	 * The shipped tracks' media, as the device's decoders would report them. MediaPlayer knows a
	 * bundled track by its asset descriptor's offset and length, so each is opened as the service
	 * opens it. Both bundled WAVs hold 4000 frames at 8 kHz: 500 ms.
	 */
	static void registerShippedMedia() {
		Application app = RuntimeEnvironment.getApplication();
		for (String file : new String[] {"lights_intro.wav", "lights_outro.wav"}) {
			try (AssetFileDescriptor fd = app.getAssets().openFd("Audio549703/playlist_992203_869516_549703/" + file)) {
				// MediaInfo(500, 0) is a 500 ms duration with no preparation delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new MediaInfo(500, 0));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8001/audio/lights_remix.wav"),
				new MediaInfo(95000, 0));
		// A live stream has no duration and never ends: its only event lies beyond any test.
		MediaInfo live = new MediaInfo(-1, 0);
		// Drops the events the constructor scheduled and puts a no-op at Integer.MAX_VALUE ms, so
		// playback never completes.
		live.events.clear();
		live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/;"), live);
	}

	/** Rotation: the activity is destroyed and made again from its saved state. */
	void recreate() {
		controller.recreate();
		activity = controller.get();
		run();
	}

	/** Runs the main looper and every started service intent until nothing is left to do. */
	void run() {
		Looper main = Looper.getMainLooper();
		shadowOf(main).idle();
		Intent intent;
		// Each delivery may post tasks or start more services, so the looper is idled after each
		// one, and the loop ends only when no started intent is left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			deliver(intent);
			shadowOf(main).idle();
		}
	}

	/** Runs, waiting for background threads (AsyncTasks, players) until done holds or 5 s pass. */
	void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		// One full run happens before done is first checked; after that, done is polled every 10
		// ms with a run after each sleep, until 5000 ms have passed.
		run();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			run();
		}
	}

	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			audioService.onStartCommand(intent, 0, ++startId);
		} else if (name.equals(AudioCacheService.class.getName())) {
			// Robolectric records each bindService intent as started too: the screen's bind of
			// the cache service (no action) starts nothing.
			if (intent.getAction() != null) {
				cacheService.onStartCommand(intent, 0, ++startId);
			}
		} else {
			try {
				Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
				// A new instance is made per intent; onHandleIntent is protected, so it is invoked
				// reflectively, and onDestroy follows as when an IntentService runs out of work.
				Service service = Robolectric.buildService(type, intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			} catch (ReflectiveOperationException e) {
				// Also catches InvocationTargetException, so an exception thrown by onHandleIntent
				// fails the test as "cannot run".
				throw new AssertionError("cannot run " + intent, e);
			}
		}
	}
}
