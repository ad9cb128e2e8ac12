package seven.portugal.music.sh;

import android.widget.Toast;

/**
 * Closes the "getting track info" progress (dialog 3) when it was shown with no track to look up,
 * and says the info could not be got.
 */
public class NoTrackInfoNotifier implements Runnable {

	private final Audio45423 activity;

	public NoTrackInfoNotifier(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
	}
}
