package seven.portugal.music.sh;

/**
 * The player's state, as AudioService broadcasts it and a playlist records it.
 */
public enum PlayState {
	Preparing,
	Stopped,
	Playing,
	Paused
}
