package seven.portugal.music.sh;

/**
 * Where a cache entry stands: nothing yet, waiting for or in a download, downloaded, ready on disk,
 * or ended by a cancel or an error.
 */
public enum CacheStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR
}
