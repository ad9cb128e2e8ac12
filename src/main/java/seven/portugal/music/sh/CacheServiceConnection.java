/*
 * Keeps the activity's cacheService field set to the bound cache service while connected and null
 * after a disconnect.
 */
package seven.portugal.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of Audio45423 to AudioCacheService: it sets the activity's cacheService while bound.
 */
public class CacheServiceConnection implements ServiceConnection {

	private final Audio45423 activity;

	public CacheServiceConnection(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast holds because AudioCacheService's onBind returns a LocalBinder that wraps the
		// service itself.
		activity.cacheService = (AudioCacheService)((LocalBinder)binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.cacheService = null;
	}
}
