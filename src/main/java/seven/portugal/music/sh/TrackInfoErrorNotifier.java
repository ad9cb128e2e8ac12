package seven.portugal.music.sh;

import android.widget.Toast;

/**
 * Ends a track-info lookup for an item that failed or could not start: the lookup state is
 * cleared while it still belongs to that item, the "getting track info" progress (dialog 3) is
 * closed and a toast says so.
 */
public class TrackInfoErrorNotifier implements Runnable {

	private final Audio45423 activity;
	private final AudioItem item;

	public TrackInfoErrorNotifier(Audio45423 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		if (activity.pendingItem == item) {
			activity.pendingItem = null;
			activity.loadTask = null;
		}
		// removeDialog, unlike dismissDialog, does not throw for a dialog never shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
	}
}
