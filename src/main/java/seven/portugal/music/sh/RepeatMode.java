package seven.portugal.music.sh;

/**
 * What happens at the end of a track: stop at the end of the list, play the same track again, or
 * start the list over.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
