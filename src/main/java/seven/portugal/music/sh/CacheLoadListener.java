package seven.portugal.music.sh;

/**
 * Passes the status changes of a cache map read back by the loader on as STATUS_CHANGE broadcasts
 * of the receiver's service.
 */
public class CacheLoadListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChange(String location, CacheStatus status) {
		receiver.service.broadcastStatusChange(location, status);
	}
}
