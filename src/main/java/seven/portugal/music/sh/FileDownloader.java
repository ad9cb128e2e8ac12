/*
 * Runs HTTP downloads as a started service. Each start intent either cancels the task for its
 * FROM_URI or starts one for it. A new download is skipped when a task for that location is
 * already running, and is reported at once as downloaded when the target file exists and overwrite
 * is off. The tasks map is the state shared by onStartCommand and the tasks' main-thread
 * callbacks: an entry is added before a task executes and removed when it finishes or is
 * cancelled. Every result goes out as a broadcast carrying FROM_URI, and the service stops itself
 * whenever the map is empty.
 */
package seven.portugal.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download in its own task, and reports it with
 * FileDownloader broadcasts (DOWNLOADING, DOWNLOADED, CANCELLED, ERROR). The CANCEL action
 * stops the running download of FROM_URI.
 */
public class FileDownloader extends Service {
	/**
	 * Running downloads keyed by remote location, at most one per location; only touched on the
	 * main thread.
	 */
	private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
	/**
	 * stopSelf with this id is ignored when a newer start has arrived since, so a command that is
	 * still in flight keeps the service alive.
	 */
	private int lastStartID;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		lastStartID = startID;
		String location = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
		if ("seven.portugal.music.sh.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			DownloadTask task = tasks.get(location);
			if (task != null) {
				// The task sees this between two reads, deletes its partial file and ends in
				// onCancelled.
				task.cancel(true);
			}
		} else if (!tasks.containsKey(location)) {
			String pathname = intent.getStringExtra("seven.portugal.music.sh.extra.TO_PATH");
			boolean autoplay = intent.getBooleanExtra("seven.portugal.music.sh.extra.AUTOPLAY", false);
			boolean overwrite = intent.getBooleanExtra("seven.portugal.music.sh.extra.OVERWRITE", false);
			// An existing file counts as already downloaded: DOWNLOADED goes out with no task and
			// no DOWNLOADING broadcast.
			if (!overwrite && new File(pathname).exists()) {
				broadcastDownloaded(location, pathname, autoplay);
			} else {
				DownloadTask task = new DownloadTask(location, pathname, autoplay,
						intent.getStringExtra("seven.portugal.music.sh.extra.ACCEPT_HEADER"),
						intent.getStringArrayListExtra("seven.portugal.music.sh.extra.UNACCEPTABLE_MIME_TYPES"));
				Intent downloading = newBroadcast("seven.portugal.music.sh.FileDownloader.broadcast.DOWNLOADING", location);
				downloading.putExtra("seven.portugal.music.sh.extra.TO_PATH", pathname);
				sendBroadcast(downloading);
				// Put in the map before the stopIfIdle call below, so the service keeps running
				// while the download runs.
				tasks.put(location, task);
				// The pool lets downloads run beside each other and beside the app's other tasks.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		// After a cancel or a skipped download, this stops the service if no download is left.
		stopIfIdle();
		// Not sticky, so a killed service is not brought back with a null intent, which this
		// method would not handle.
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		if (tasks.isEmpty()) {
			stopSelf(lastStartID);
		}
	}

	private Intent newBroadcast(String action, String location) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", location);
		return intent;
	}

	private void broadcastDownloaded(String location, String pathname, boolean autoplay) {
		Intent intent = newBroadcast("seven.portugal.music.sh.FileDownloader.broadcast.DOWNLOADED", location);
		intent.putExtra("seven.portugal.music.sh.extra.TO_PATH", pathname);
		intent.putExtra("seven.portugal.music.sh.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * One download. The result is null on success, else the error message.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, String> {
		private final String location;
		private final String pathname;
		private final boolean autoplay;
		private final String accept;
		private final ArrayList<String> unacceptable;

		DownloadTask(String location, String pathname, boolean autoplay, String accept,
				ArrayList<String> unacceptable) {
			this.location = location;
			this.pathname = pathname;
			this.autoplay = autoplay;
			this.accept = accept;
			this.unacceptable = unacceptable;
		}

		@Override
		protected String doInBackground(Void... params) {
			File file = new File(pathname);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(location).openConnection();
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				// This sends the request; any status but 200, redirects included, ends the task
				// with an error message.
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					return "HTTP " + code + " for " + location;
				}
				String type = connection.getContentType();
				// Only the media type before any parameters is compared, lowercased: "Text/HTML;
				// charset=UTF-8" is checked as "text/html".
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					return "Unacceptable MIME type " + type + " for " + location;
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Cancellation is checked before each 8 KB read, so a cancel stops the copy
					// after at most one more chunk.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancelled task still returns null here, but AsyncTask then calls onCancelled
				// instead of onPostExecute.
				if (isCancelled()) {
					file.delete();
				}
				return null;
			} catch (IOException e) {
				// Also the way out when a cancel interrupts a read.
				file.delete();
				return e.toString();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String error) {
			// Removed before stopIfIdle below, so finishing the last download lets the service
			// stop.
			tasks.remove(location);
			if (error == null) {
				broadcastDownloaded(location, pathname, autoplay);
			} else {
				Intent intent = newBroadcast("seven.portugal.music.sh.FileDownloader.broadcast.ERROR", location);
				intent.putExtra("seven.portugal.music.sh.extra.ERROR_MESSAGE", error);
				sendBroadcast(intent);
			}
			stopIfIdle();
		}

		@Override
		protected void onCancelled(String error) {
			// Cancelled tasks end here, whatever doInBackground returned, and report only
			// CANCELLED.
			tasks.remove(location);
			sendBroadcast(newBroadcast("seven.portugal.music.sh.FileDownloader.broadcast.CANCELLED", location));
			stopIfIdle();
		}
	}
}
