package seven.portugal.music.sh;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands and saves Audio45423's playlist for it. The playlist travels through the static
 * playlist field both ways; the outcome is broadcast as a PlaylistManager broadcast. A saved
 * playlist is a JSON file in the app's files directory. File work runs in AsyncTasks, which run
 * one after another, so a load started after a save reads what the save wrote. The static state
 * is only touched on the main thread.
 */
public class Audio45423_PlaylistManager extends Service {

	private static Playlist playlist;
	private static PlaylistManagerStatus status = PlaylistManagerStatus.NONE;
	// Running work of each kind. A save done by an expansion counts as a pending save.
	private static int loads;
	private static int expansions;
	private static int saves;

	private int lastStartId;

	public static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * True while a load or an expansion runs, whose result the activity waits for. A save alone
	 * does not make the manager busy.
	 */
	public static boolean isBusy(Context context) {
		return loads > 0 || expansions > 0;
	}

	public static boolean isExpanding(Context context) {
		return expansions > 0;
	}

	public static boolean isSavePending(Context context) {
		return saves > 0;
	}

	/**
	 * The last status reached: SAVED after an expansion that was saved, EXPANDED after one that
	 * was not. A failed save leaves EXPANDED in place, as the file still lacks that playlist.
	 */
	public static PlaylistManagerStatus getStatus(Context context) {
		return status;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		final String action = intent.getAction();
		final String filename = intent.getStringExtra("seven.portugal.music.sh.PlaylistManager.extra.FILENAME");
		if ("seven.portugal.music.sh.Audio45423.PlaylistManager.action.LOAD".equals(action)) {
			load(filename, intent.getLongExtra("seven.portugal.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", Long.MAX_VALUE));
		} else if ("seven.portugal.music.sh.Audio45423.PlaylistManager.action.EXPAND".equals(action)) {
			expand(intent, filename);
		} else if ("seven.portugal.music.sh.Audio45423.PlaylistManager.action.SAVE".equals(action)) {
			save(filename);
		}
		stopIfIdle();
		return START_NOT_STICKY;
	}

	private void load(String filename, long maxAgeMillis) {
		if (filename == null) {
			status = PlaylistManagerStatus.NOT_LOADED;
			broadcast("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			return;
		}
		loads++;
		status = PlaylistManagerStatus.LOADING;
		new PlaylistLoadTask(this, new File(getFilesDir(), filename), maxAgeMillis).execute();
	}

	/**
	 * Called on the main thread with the loaded playlist, or null when none was loaded.
	 */
	final void onLoadFinished(Playlist loadedPlaylist) {
		loads--;
		if (loadedPlaylist != null) {
			playlist = loadedPlaylist;
			status = PlaylistManagerStatus.LOADED;
			broadcast("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_LOADED");
		} else {
			status = PlaylistManagerStatus.NOT_LOADED;
			broadcast("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		}
		stopIfIdle();
	}

	private void expand(Intent intent, String filename) {
		if (playlist == null) {
			status = PlaylistManagerStatus.ERROR_EXPANDING;
			broadcastError(PlaylistManagerStatus.ERROR_EXPANDING);
			return;
		}
		final boolean save = intent.getBooleanExtra("seven.portugal.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && filename != null;
		expansions++;
		if (save) {
			saves++;
		}
		status = PlaylistManagerStatus.EXPANDING;
		new ExpandTask(this, getResources(), playlist,
				intent.getIntExtra("seven.portugal.music.sh.PlaylistManager.extra.FILES_RES_ID", 0),
				intent.getIntExtra("seven.portugal.music.sh.PlaylistManager.extra.TITLES_RES_ID", 0),
				intent.getIntExtra("seven.portugal.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
				intent.getIntExtra("seven.portugal.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0),
				save ? new File(getFilesDir(), filename) : null).execute();
	}

	/**
	 * Called on the main thread when an expansion ends with EXPANDED, SAVED (expanded and saved),
	 * ERROR_SAVING (expanded, not saved) or ERROR_EXPANDING.
	 */
	final void onExpandFinished(Playlist expandedPlaylist, PlaylistManagerStatus result, boolean saving) {
		expansions--;
		if (saving) {
			saves--;
		}
		status = (result == PlaylistManagerStatus.ERROR_SAVING ? PlaylistManagerStatus.EXPANDED : result);
		if (result == PlaylistManagerStatus.ERROR_EXPANDING) {
			broadcastError(result);
		} else {
			// A save requested meanwhile may have replaced the static playlist: the receiver of
			// this broadcast takes the expanded one.
			playlist = expandedPlaylist;
			broadcast("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			if (result == PlaylistManagerStatus.SAVED) {
				broadcast("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_SAVED");
			} else if (result == PlaylistManagerStatus.ERROR_SAVING) {
				broadcastError(result);
			}
		}
		stopIfIdle();
	}

	private void save(String filename) {
		String json = null;
		if (playlist != null && filename != null) {
			try {
				// Serialized here on the main thread, where the playlist is changed; only the
				// writing runs in the background.
				json = toJson(playlist).toString();
			} catch (JSONException e) {
				json = null;
			}
		}
		if (json == null) {
			onSaveFailed();
			return;
		}
		saves++;
		new SaveTask(this, new File(getFilesDir(), filename), json).execute();
	}

	/**
	 * Called on the main thread when a save ends.
	 */
	final void onSaveFinished(boolean saved) {
		saves--;
		if (saved) {
			status = PlaylistManagerStatus.SAVED;
			broadcast("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_SAVED");
		} else {
			onSaveFailed();
		}
		stopIfIdle();
	}

	private void onSaveFailed() {
		if (status != PlaylistManagerStatus.EXPANDED) {
			status = PlaylistManagerStatus.ERROR_SAVING;
		}
		broadcastError(PlaylistManagerStatus.ERROR_SAVING);
	}

	private void stopIfIdle() {
		if (loads == 0 && expansions == 0 && saves == 0) {
			stopSelf(lastStartId);
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory("android.intent.category.DEFAULT");
		sendBroadcast(intent);
	}

	private void broadcastError(PlaylistManagerStatus errorStatus) {
		Intent intent = new Intent();
		intent.setAction("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.STATUS", errorStatus.name());
		sendBroadcast(intent);
	}

	/**
	 * The saved form of a playlist: folder, type, owner class name, current index, play state and
	 * the items. Null strings are left out.
	 */
	static JSONObject toJson(Playlist list) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("folder", list.getFolder());
		json.put("type", list.getType().name());
		json.put("ownerClassName", list.getOwnerClassName());
		json.put("currentIndex", list.getCurrentIndex());
		json.put("playState", list.getPlayState().name());
		JSONArray items = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			AudioItem item = list.getItem(i);
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("uri", item.getUri());
			jsonItem.put("title", item.getTitle());
			jsonItem.put("artist", item.getArtist());
			jsonItem.put("composer", item.getComposer());
			jsonItem.put("conductor", item.getConductor());
			jsonItem.put("description", item.getDescription());
			jsonItem.put("sourceType", item.getSourceType().name());
			items.put(jsonItem);
		}
		json.put("items", items);
		return json;
	}

	/**
	 * Rebuilds a playlist from its saved form. An unknown enum name throws
	 * IllegalArgumentException.
	 */
	static Playlist fromJson(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		Playlist list = new Playlist(json.optString("folder", null), PlaylistType.valueOf(json.getString("type")),
				json.optString("ownerClassName", null));
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			list.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
					item.optString("artist", null), item.optString("composer", null),
					item.optString("conductor", null), item.optString("description", null),
					AudioSourceType.valueOf(item.getString("sourceType"))));
		}
		// Set after the items, as only a valid index is taken.
		list.setCurrentIndex(json.getInt("currentIndex"));
		list.setPlayState(PlayState.valueOf(json.getString("playState")));
		return list;
	}

	static void writeFile(File file, String text) throws IOException {
		final FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Fills the playlist with one AudioItem per entry of the four resource arrays, then writes it
	 * to saveFile unless that is null. Nothing is added when the arrays are missing, of unequal
	 * length or name an unknown source type.
	 */
	static final class ExpandTask extends AsyncTask<Void, Void, PlaylistManagerStatus> {

		private final Audio45423_PlaylistManager manager;
		private final Resources resources;
		private final Playlist target;
		private final int filesResId;
		private final int titlesResId;
		private final int descriptionsResId;
		private final int typesResId;
		private final File saveFile;

		ExpandTask(Audio45423_PlaylistManager manager, Resources resources, Playlist target, int filesResId,
				int titlesResId, int descriptionsResId, int typesResId, File saveFile) {
			this.manager = manager;
			this.resources = resources;
			this.target = target;
			this.filesResId = filesResId;
			this.titlesResId = titlesResId;
			this.descriptionsResId = descriptionsResId;
			this.typesResId = typesResId;
			this.saveFile = saveFile;
		}

		@Override
		protected PlaylistManagerStatus doInBackground(Void... params) {
			final List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] types = resources.getStringArray(typesResId);
				if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
					return PlaylistManagerStatus.ERROR_EXPANDING;
				}
				for (int i = 0; i < files.length; i++) {
					items.add(new AudioItem(files[i], titles[i], null, null, null, descriptions[i],
							AudioSourceType.valueOf(types[i])));
				}
			} catch (Resources.NotFoundException e) {
				return PlaylistManagerStatus.ERROR_EXPANDING;
			} catch (IllegalArgumentException e) {
				return PlaylistManagerStatus.ERROR_EXPANDING;
			}
			// The playlist is new and handed over through the static field only, so nothing else
			// touches it until the result is broadcast.
			for (AudioItem item : items) {
				target.add(item);
			}
			if (saveFile == null) {
				return PlaylistManagerStatus.EXPANDED;
			}
			try {
				writeFile(saveFile, toJson(target).toString());
				return PlaylistManagerStatus.SAVED;
			} catch (IOException e) {
				return PlaylistManagerStatus.ERROR_SAVING;
			} catch (JSONException e) {
				return PlaylistManagerStatus.ERROR_SAVING;
			}
		}

		@Override
		protected void onPostExecute(PlaylistManagerStatus result) {
			manager.onExpandFinished(target, result, saveFile != null);
		}
	}

	/**
	 * Writes an already serialized playlist to its file.
	 */
	static final class SaveTask extends AsyncTask<Void, Void, Boolean> {

		private final Audio45423_PlaylistManager manager;
		private final File file;
		private final String json;

		SaveTask(Audio45423_PlaylistManager manager, File file, String json) {
			this.manager = manager;
			this.file = file;
			this.json = json;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				writeFile(file, json);
				return Boolean.TRUE;
			} catch (IOException e) {
				return Boolean.FALSE;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			manager.onSaveFinished(saved.booleanValue());
		}
	}
}
