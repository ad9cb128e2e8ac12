package seven.portugal.music.sh;

/**
 * Formats a track time for the player's time views.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as minutes and two-digit seconds, e.g. 65000 gives "1:05".
	 */
	public static String format(int milliseconds) {
		int totalSeconds = milliseconds / 1000;
		int seconds = totalSeconds % 60;
		return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
