package seven.portugal.music.sh;

/**
 * Takes a FileDeleteTask's result for one cache entry: a deleted file leaves the entry READY and
 * no longer available and is broadcast as DELETED; a failure is broadcast as an error.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String location;
	private final String filename;

	public DeleteCallback(AudioCacheService service, String location, String filename) {
		this.service = service;
		this.location = location;
		this.filename = filename;
	}

	void onResult(boolean deleted) {
		if (deleted) {
			service.setAvailable(location, false);
			service.setStatus(location, CacheStatus.READY);
			service.broadcastDeleted(location, filename);
		} else {
			service.broadcastErrorMessage(location, "Could not delete " + filename);
		}
	}
}
