package seven.portugal.music.sh;

/**
 * Told by a cache each time it sets an entry's status.
 */
public interface CacheListener {
	void onStatusChange(String location, CacheStatus status);
}
