package seven.portugal.music.sh;

/**
 * Passes the service's own cache map's status changes on as STATUS_CHANGE broadcasts.
 */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String location, CacheStatus status) {
		service.broadcastStatusChange(location, status);
	}
}
