package seven.portugal.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as a device would do it: AudioService's real binder answers
 * bindService, every started intent reaches the one real instance of its service, MediaPlayer gets
 * its media info, and the main looper runs while background work ends.
 */
final class AppHost {
	static final int DURATION = 5000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	ActivityController<Audio45423> controller;
	Audio45423 activity;
	private int startId;

	AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent()));
	}

	/** Opens the screen and waits until its playlist is shown. */
	Audio45423 start() {
		controller = Robolectric.buildActivity(Audio45423.class).setup();
		activity = controller.get();
		pumpUntil(() -> activity.playlist != null && activity.getListAdapter() != null && !Audio45423_PlaylistManager.isBusy(app));
		return activity;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T)services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
	}

	/** Runs the main looper and hands on started intents until nothing is left to do. */
	void pump() {
		int quiet = 0;
		while (quiet < 3) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				quiet = 0;
				Class<? extends Service> type = serviceClass(intent);
				services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
				services.get(type).withIntent(intent).startCommand(0, ++startId);
			} else {
				quiet++;
				sleep(20);
			}
		}
	}

	/** Pumps until the condition holds, for at most five seconds; answers the condition. */
	boolean pumpUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		pump();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			sleep(20);
			pump();
		}
		return condition.getAsBoolean();
	}

	/** Stops the screen as leaving it would, and lets its save finish. */
	void stop() {
		controller.pause().stop();
		pumpUntil(() -> !Audio45423_PlaylistManager.isSavePending(app));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
