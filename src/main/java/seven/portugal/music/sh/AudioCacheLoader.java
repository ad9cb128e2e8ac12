package seven.portugal.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map AudioCacheSaver wrote to FILENAME back and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR (a missing or unreadable file), each with FILENAME.
 */
public class AudioCacheLoader extends Service {
	private int running;
	private int lastStartID;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		lastStartID = startID;
		running++;
		new LoadTask(intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME")).execute();
		return START_NOT_STICKY;
	}

	/**
	 * Reads the file; the result is the map, or null when it could not be read.
	 */
	private class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
		private final String filename;

		LoadTask(String filename) {
			this.filename = filename;
		}

		@Override
		protected AudioCacheMap doInBackground(Void... params) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					return AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(AudioCacheMap map) {
			Intent intent = new Intent();
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("seven.portugal.music.sh.extra.FILENAME", filename);
			if (map != null) {
				intent.setAction("seven.portugal.music.sh.AudioCacheLoader.broadcast.LOADED");
				intent.putExtra("seven.portugal.music.sh.extra.AUDIO_CACHE", map);
			} else {
				intent.setAction("seven.portugal.music.sh.AudioCacheLoader.broadcast.ERROR");
			}
			sendBroadcast(intent);
			running--;
			if (running == 0) {
				stopSelf(lastStartID);
			}
		}
	}
}
