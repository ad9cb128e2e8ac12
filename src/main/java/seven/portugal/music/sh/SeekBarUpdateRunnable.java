package seven.portugal.music.sh;

import android.widget.SeekBar;

/**
 * Moves the seek bar and current time of Audio45423 to the service's position, once a second
 * while the service plays the activity's playlist. updateSeekBar posts it on the seek bar.
 */
public class SeekBarUpdateRunnable implements Runnable {

	private final Audio45423 activity;

	public SeekBarUpdateRunnable(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final SeekBar seekBar = activity.seekBar;
		final AudioService service = activity.audioService;
		if (seekBar != null && activity.isPlayingPlaylist() && service.isPlaying()) {
			int position = service.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormatter.format(position));
			}
			// updateSeekBar posts this runnable on every call; dropping those posts keeps a
			// single chain going.
			seekBar.removeCallbacks(this);
			seekBar.postDelayed(this, 1000L);
		}
	}
}
