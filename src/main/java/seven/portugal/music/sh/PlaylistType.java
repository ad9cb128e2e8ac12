package seven.portugal.music.sh;

/**
 * How a playlist was made. AUTOMATIC playlists are built from the bundled track list.
 */
public enum PlaylistType {
	AUTOMATIC
}
