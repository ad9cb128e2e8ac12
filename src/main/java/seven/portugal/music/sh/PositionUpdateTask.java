package seven.portugal.music.sh;

import android.view.View;
import android.widget.TextView;

/**
 * Blinks the current-time view of Audio45423 while the service is paused on its playlist. It
 * reposts itself through the activity's PositionUpdater while that is running, and ends, leaving
 * the view visible, once the service is no longer paused there.
 */
public class PositionUpdateTask implements Runnable {

	private final Audio45423 activity;

	public PositionUpdateTask(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final PositionUpdater updater = activity.positionUpdater;
		if (updater == null || !updater.running) {
			return;
		}
		final TextView timeView = activity.timeCurrentView;
		if (activity.isPlayingPlaylist() && activity.audioService.getPlayState() == PlayState.Paused) {
			if (timeView != null) {
				timeView.setVisibility(timeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
			updater.handler.postDelayed(this, updater.interval);
		} else {
			updater.running = false;
			if (timeView != null) {
				timeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
