// Stand-in for an analytics service's client, which can't be had here. It sends nothing anywhere:
// every member does nothing.
package seven.portugal.music.sh;

import android.app.Activity;

/**
 * Stand-in for the analytics client's activity and session tracking; records and sends nothing.
 */
public final class ActivityTracker {

	private ActivityTracker() {
	}

	public static void onActivityCreated(Activity activity) {
	}

	public static void onActivityStarted(Activity activity) {
	}

	public static void onActivityResumed(Activity activity) {
	}

	public static void onActivityPaused(Activity activity) {
	}

	public static void onActivityDestroyed(Activity activity) {
	}

	public static void trackActivityStart() {
	}

	public static void trackBackPressed(Activity activity) {
	}

	public static void restartSession() {
	}

	public static void pauseSession() {
	}

	public static void stopSession() {
	}
}
