package seven.portugal.music.sh;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the paused-state position task of Audio45423 and the handler it runs on. running is true
 * while a run of the task is posted, so startPositionUpdates posts it only once.
 */
public class PositionUpdater {

	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable task;
	boolean running;
	/**
	 * Milliseconds between two runs of the task.
	 */
	final long interval = 500L;

	public PositionUpdater(Runnable task) {
		this.task = task;
	}
}
