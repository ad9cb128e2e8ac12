package seven.portugal.music.sh;

import android.content.DialogInterface;

/**
 * The "getting track info" progress (dialog 3) cancelled: the running lookup is cancelled, so its
 * callback never runs, and no item is pending any more.
 */
public class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {

	private final Audio45423 activity;

	public GettingTrackInfoCancelListener(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
			activity.loadTask = null;
		}
		activity.pendingItem = null;
		// Removed, not just dismissed: a recreate prepares every managed dialog again, and a kept
		// dialog 3 would then start a lookup with no item.
		activity.removeDialog(3);
	}
}
