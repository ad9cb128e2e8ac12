package seven.portugal.music.sh;

/**
 * What Audio45423_PlaylistManager last did or is doing: nothing yet, a load, an expansion from the
 * resource arrays or a save, each with its outcome. The ERROR broadcast carries the name of an
 * ERROR_* status.
 */
public enum PlaylistManagerStatus {
	NONE,
	LOADING,
	LOADED,
	NOT_LOADED,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVED,
	ERROR_SAVING
}
