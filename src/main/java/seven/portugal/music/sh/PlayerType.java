package seven.portugal.music.sh;

/**
 * How AudioService plays its items; STREAM hands each URI to MediaPlayer as it is.
 */
public enum PlayerType {
	STREAM
}
