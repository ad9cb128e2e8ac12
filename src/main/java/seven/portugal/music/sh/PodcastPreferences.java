package seven.portugal.music.sh;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default SharedPreferences.
 */
public final class PodcastPreferences {

	/** Key of the PlayerType name in the default SharedPreferences. */
	public static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The PlayerType kept under KEY_PLAYER_TYPE; STREAM when none is kept or the name is unknown.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		if (name != null) {
			try {
				return PlayerType.valueOf(name);
			} catch (IllegalArgumentException e) {
				// Unknown name: fall through to the default.
			}
		}
		return PlayerType.STREAM;
	}
}
