package seven.portugal.music.sh;

/**
 * A cache of remote audio files, keyed by location (the remote URL): each location's entry keeps
 * its download status, local file and playback position.
 */
public interface CacheBackend {
	String getCacheDirectory();

	CacheItem getItem(String location);

	void setProgress(String location, int progress);

	void updateProgress(String location, int progress, CacheStatus status);

	void setFilePath(String location, String filePath);

	void setStatus(String location, CacheStatus status);

	void setAvailable(String location, boolean available);

	void setPlaybackPosition(String location, int position);

	void setListener(CacheListener listener);

	boolean isTracked(String location);

	boolean isCached(String location);

	CacheStatus getStatus(String location);

	String getFilePath(String location);

	String getSourceName(String target);

	String createFilePath(String url);
}
