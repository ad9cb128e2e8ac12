package seven.portugal.music.sh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. The application context comes from AudioCacheService.onCreate.
 */
public final class NetworkUtils {
	private static Context context;

	private NetworkUtils() {
	}

	static void setContext(Context context) {
		NetworkUtils.context = context.getApplicationContext();
	}

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
