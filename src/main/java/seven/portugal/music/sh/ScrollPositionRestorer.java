package seven.portugal.music.sh;

import android.widget.ScrollView;

/**
 * Posted to the track-info dialog's scroll view: once it is laid out, scrolls it back to the
 * offset saved with the activity's state.
 */
public class ScrollPositionRestorer implements Runnable {

	private final Audio45423 activity;
	private final ScrollView scrollView;

	public ScrollPositionRestorer(Audio45423 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
