package seven.portugal.music.sh;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset under
 * the playlist's folder, or a local file) is copied into the shared folder for that kind of sound,
 * registered with the media store and made the default for its type. Broadcasts RINGTONE_SET, or
 * ERROR with a message when any step fails. The work runs on the IntentService's worker thread.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "seven.portugal.music.sh.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "seven.portugal.music.sh.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "seven.portugal.music.sh.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "seven.portugal.music.sh.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "seven.portugal.music.sh.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "seven.portugal.music.sh.SetRingtoneService.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Audio45423 sends only the three RingtoneManager types.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directoryType = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directoryType = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directoryType = Environment.DIRECTORY_ALARMS;
		}
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		File target = new File(directory, new File(item.getUri()).getName());
		String path = target.getAbsolutePath();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		ContentResolver resolver = getContentResolver();
		try {
			// A row left from an earlier copy of the same file is dropped first, before the
			// copy, since removing a media row can remove its file too.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			copyTrack(item, folder, directory, target);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(target.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The media store answers null when it refuses the row.
			Uri soundUri = resolver.insert(contentUri, values);
			if (soundUri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
				broadcast(ACTION_RINGTONE_SET, null);
			} else {
				broadcast(ACTION_ERROR, "The media store did not take " + path);
			}
		} catch (IOException | SecurityException e) {
			// The track can't be read or copied, or writing the media store or the settings is
			// not permitted.
			broadcast(ACTION_ERROR, e.toString());
		}
	}

	/**
	 * An asset is read from folder + "/" + URI (a null or empty folder leaves the URI as is, as
	 * Audio45423 does); any other item's URI is a local path.
	 */
	private void copyTrack(AudioItem item, String folder, File directory, File target) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			String filename = item.getUri();
			if (folder != null && !"".equals(folder)) {
				filename = folder + "/" + filename;
			}
			in = getAssets().open(filename);
		} else {
			in = new FileInputStream(item.getUri());
		}
		try {
			directory.mkdirs();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static String getMimeType(String filename) {
		String extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	private void broadcast(String action, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
}
