package seven.portugal.music.sh;

import android.os.AsyncTask;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a saved playlist file for Audio45423_PlaylistManager off the main thread and hands the
 * rebuilt Playlist back to it, or null when the file is missing, older than the maximum age or
 * unreadable.
 */
public class PlaylistLoadTask extends AsyncTask<Void, Void, Playlist> {

	private final Audio45423_PlaylistManager manager;
	private final File file;
	private final long maxAgeMillis;

	public PlaylistLoadTask(Audio45423_PlaylistManager manager, File file, long maxAgeMillis) {
		this.manager = manager;
		this.file = file;
		this.maxAgeMillis = maxAgeMillis;
	}

	@Override
	protected Playlist doInBackground(Void... params) {
		if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) {
			return null;
		}
		try {
			return Audio45423_PlaylistManager.fromJson(readFile(file));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// An enum name in the file that is no longer known.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Playlist playlist) {
		manager.onLoadFinished(playlist);
	}

	private static String readFile(File file) throws IOException {
		final FileInputStream in = new FileInputStream(file);
		try {
			final byte[] data = new byte[(int)file.length()];
			new DataInputStream(in).readFully(data);
			return new String(data, "UTF-8");
		} finally {
			in.close();
		}
	}
}
