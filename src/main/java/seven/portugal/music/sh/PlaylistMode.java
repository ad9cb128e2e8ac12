package seven.portugal.music.sh;

/**
 * How the next track is chosen: in list order, or in the playlist's shuffle order.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE
}
