package seven.portugal.music.sh;

/**
 * Where an AudioItem's URI points: a file bundled in the app's assets, a file on the device, a
 * remote file that can be downloaded, or a live stream. The Audio45423_track_types array names one
 * of these per track.
 */
public enum AudioSourceType {
	ASSET,
	FILE,
	REMOTE_FILE,
	LIVE_STREAM;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
