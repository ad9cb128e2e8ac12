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
	public static final String EXTRA_ERROR_MESSAGE = "seven.portugal.music.sh.SetRingtoneService.ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = "seven.portugal.music.sh.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "seven.portugal.music.sh.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		String directoryType = getDirectoryType(type);
		if (item == null) {
			broadcastError("No track to set.");
		} else if (directoryType == null) {
			broadcastError("Invalid type: " + type);
		} else {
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
				Uri soundUri = resolver.insert(contentUri, values);
				if (soundUri == null) {
					broadcastError("The media store did not accept " + path);
				} else {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
					Intent setIntent = new Intent(ACTION_RINGTONE_SET);
					setIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendBroadcast(setIntent);
				}
			} catch (IOException e) {
				broadcastError(e.toString());
			} catch (SecurityException e) {
				broadcastError(e.toString());
			}
		}
	}

	/**
	 * The shared storage folder for a RingtoneManager type, or null for any other value.
	 */
	private static String getDirectoryType(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE :
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION :
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM :
			return Environment.DIRECTORY_ALARMS;
		default :
			return null;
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

	private void broadcastError(String message) {
		Intent intent = new Intent(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}
}
