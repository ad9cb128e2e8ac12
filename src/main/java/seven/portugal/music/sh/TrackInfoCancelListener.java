package seven.portugal.music.sh;

import android.content.DialogInterface;

/**
 * The track-info dialog cancelled (back key): the activity stops showing track info.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	private final Audio45423 activity;

	public TrackInfoCancelListener(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
