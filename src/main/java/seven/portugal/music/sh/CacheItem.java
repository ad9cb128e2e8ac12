package seven.portugal.music.sh;

/**
 * One cache entry: the download status and progress of a location, the local file it is kept in,
 * whether that file is available, and the playback position reached in it.
 */
public class CacheItem {
	private CacheStatus status = CacheStatus.NONE;
	private int progress;
	private String filePath = "";
	private boolean available;
	private int playbackPosition;

	/**
	 * A fresh entry: status NONE, no file, nothing available, position 0.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheStatus getStatus() {
		return status;
	}

	public void setStatus(CacheStatus status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int getPlaybackPosition() {
		return playbackPosition;
	}

	public void setPlaybackPosition(int playbackPosition) {
		this.playbackPosition = playbackPosition;
	}
}
