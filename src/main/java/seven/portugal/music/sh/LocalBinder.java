package seven.portugal.music.sh;

import android.app.Service;
import android.os.Binder;

/**
 * Binder for a service bound within this process: it hands the caller the service itself. Both
 * AudioService and AudioCacheService return one from onBind.
 */
public class LocalBinder extends Binder {

	private final Service service;

	public LocalBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
