package seven.portugal.music.sh;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: location (remote URL) to CacheItem. Setting a value on a location not yet
 * tracked starts tracking it. Parcelable, so it travels to the saver and back from the loader;
 * the listener stays behind.
 */
public class AudioCacheMap implements CacheBackend, Parcelable {
	/**
	 * The shared empty map, which AudioCacheService treats like no map at all.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The folder all maps keep their files in; AudioCacheService.onCreate sets it.
	 */
	private static String cacheDirectory;

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	static void setCacheDirectory(File directory) {
		cacheDirectory = directory.getPath();
	}

	/**
	 * The entry of a location, made and tracked if it is not there yet.
	 */
	private CacheItem track(String location) {
		CacheItem item = items.get(location);
		if (item == null) {
			item = CacheItem.empty();
			items.put(location, item);
		}
		return item;
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public CacheItem getItem(String location) {
		CacheItem item = items.get(location);
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public void setProgress(String location, int progress) {
		track(location).setProgress(progress);
	}

	/**
	 * The listener hears only a changed status here, not every progress step.
	 */
	@Override
	public void updateProgress(String location, int progress, CacheStatus status) {
		CacheItem item = track(location);
		item.setProgress(progress);
		if (item.getStatus() != status) {
			item.setStatus(status);
			if (listener != null) {
				listener.onStatusChange(location, status);
			}
		}
	}

	@Override
	public void setFilePath(String location, String filePath) {
		track(location).setFilePath(filePath);
	}

	@Override
	public void setStatus(String location, CacheStatus status) {
		track(location).setStatus(status);
		if (listener != null) {
			listener.onStatusChange(location, status);
		}
	}

	@Override
	public void setAvailable(String location, boolean available) {
		track(location).setAvailable(available);
	}

	@Override
	public void setPlaybackPosition(String location, int position) {
		track(location).setPlaybackPosition(position);
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isTracked(String location) {
		return items.containsKey(location);
	}

	@Override
	public boolean isCached(String location) {
		CacheItem item = items.get(location);
		return item != null && item.isAvailable();
	}

	@Override
	public CacheStatus getStatus(String location) {
		return getItem(location).getStatus();
	}

	@Override
	public String getFilePath(String location) {
		return getItem(location).getFilePath();
	}

	/**
	 * The location whose entry keeps its file at target, or "" if none does.
	 */
	@Override
	public String getSourceName(String target) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().getFilePath().equals(target)) {
				return entry.getKey();
			}
		}
		return "";
	}

	/**
	 * A file in the cache folder named by the MD5 of the URL, so each URL gets its own, with the
	 * extension of the URL's last path segment.
	 */
	@Override
	public String createFilePath(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = (segment != null ? segment.lastIndexOf('.') : -1);
		String extension = (dot >= 0 ? segment.substring(dot) : "");
		return new File(getCacheDirectory(), md5(url) + extension).getPath();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the entries as the saver's file holds them: a count, then each entry's fields.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.getStatus().name());
			out.writeInt(item.getProgress());
			out.writeUTF(item.getFilePath());
			out.writeBoolean(item.isAvailable());
			out.writeInt(item.getPlaybackPosition());
		}
	}

	/**
	 * Reads back what write wrote.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = map.track(in.readUTF());
			item.setStatus(CacheStatus.valueOf(in.readUTF()));
			item.setProgress(in.readInt());
			item.setFilePath(in.readUTF());
			item.setAvailable(in.readBoolean());
			item.setPlaybackPosition(in.readInt());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelled in the same form as the saver's file.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
