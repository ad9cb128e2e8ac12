package seven.portugal.music.sh;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The URI is a file name under the playlist's folder for an asset, a path
 * for a local file, and a URL for a remote file or a live stream. Parcelable, so it travels in
 * saved instance state and in intents.
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String artist;
	private final String composer;
	private final String conductor;
	private final String description;
	private final AudioSourceType sourceType;

	public AudioItem(String uri, String title, String artist, String composer, String conductor,
			String description, AudioSourceType sourceType) {
		this.uri = uri;
		this.title = title;
		this.artist = artist;
		this.composer = composer;
		this.conductor = conductor;
		this.description = description;
		this.sourceType = sourceType;
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getComposer() {
		return composer;
	}

	public String getConductor() {
		return conductor;
	}

	public String getDescription() {
		return description;
	}

	public AudioSourceType getSourceType() {
		return sourceType;
	}

	/**
	 * Only a remote file's or a live stream's URI means anything to someone else.
	 */
	public boolean shouldShareUri() {
		return sourceType == AudioSourceType.REMOTE_FILE || sourceType == AudioSourceType.LIVE_STREAM;
	}

	public boolean isAsset() {
		return sourceType == AudioSourceType.ASSET;
	}

	public boolean isDownloadable() {
		return sourceType == AudioSourceType.REMOTE_FILE;
	}

	/**
	 * Two items are the same track when both are null, or when their URI, source type and title
	 * match.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && TextUtils.equals(a.uri, b.uri) && a.sourceType == b.sourceType
				&& TextUtils.equals(a.title, b.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(composer);
		out.writeString(conductor);
		out.writeString(description);
		out.writeString(sourceType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), AudioSourceType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
