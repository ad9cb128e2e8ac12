package seven.portugal.music.sh;

import android.content.DialogInterface;

/**
 * The track-info dialog's OK button: the dialog closes itself, and the activity stops showing
 * track info, so a recreate does not bring it back.
 */
public class TrackInfoDismissListener implements DialogInterface.OnClickListener {

	private final Audio45423 activity;

	public TrackInfoDismissListener(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
