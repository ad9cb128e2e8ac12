package seven.portugal.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file it is executed on off the main thread and hands the outcome to its
 * DeleteCallback.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... filenames) {
		return new File(filenames[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
