package seven.portugal.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files folder and broadcasts SAVED or ERROR
 * with FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends Service {
	private int running;
	private int lastStartID;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		lastStartID = startID;
		AudioCacheMap map = intent.getParcelableExtra("seven.portugal.music.sh.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
		running++;
		try {
			// The entries are taken here, on the thread that changes the map; the task only writes
			// the bytes.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			map.write(new DataOutputStream(bytes));
			new SaveTask(filename).execute(bytes.toByteArray());
		} catch (IOException e) {
			finish("seven.portugal.music.sh.AudioCacheSaver.broadcast.ERROR", filename);
		}
		return START_NOT_STICKY;
	}

	private void finish(String action, String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("seven.portugal.music.sh.extra.FILENAME", filename);
		sendBroadcast(intent);
		running--;
		if (running == 0) {
			stopSelf(lastStartID);
		}
	}

	/**
	 * Writes the bytes to the file; the result tells whether that worked.
	 */
	private class SaveTask extends AsyncTask<byte[], Void, Boolean> {
		private final String filename;

		SaveTask(String filename) {
			this.filename = filename;
		}

		@Override
		protected Boolean doInBackground(byte[]... data) {
			try {
				FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					out.write(data[0]);
				} finally {
					out.close();
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			finish(saved ? "seven.portugal.music.sh.AudioCacheSaver.broadcast.SAVED"
					: "seven.portugal.music.sh.AudioCacheSaver.broadcast.ERROR", filename);
		}
	}
}
