package seven.portugal.music.sh;

import android.widget.SeekBar;

/**
 * Seeks the service when the user drags the seek bar of Audio45423 while the service plays its
 * playlist, and shows the time dragged to.
 */
public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	private final Audio45423 activity;

	public SeekBarChangeListener(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Seeking follows each progress change; the touch itself needs nothing.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeking follows each progress change; the touch itself needs nothing.
	}
}
