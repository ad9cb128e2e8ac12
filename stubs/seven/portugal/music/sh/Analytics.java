// Stand-in for an analytics service's client, which can't be had here. It sends nothing anywhere:
// every member does nothing.
package seven.portugal.music.sh;

/**
 * Stand-in for the analytics client's setup; initializes and sends nothing.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void initialize() {
	}
}
