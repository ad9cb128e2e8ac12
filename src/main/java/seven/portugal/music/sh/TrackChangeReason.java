package seven.portugal.music.sh;

/**
 * Why the current track changes: the user asked for it, or the previous track ended.
 */
public enum TrackChangeReason {
	MANUAL,
	COMPLETED
}
