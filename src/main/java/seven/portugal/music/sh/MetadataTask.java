package seven.portugal.music.sh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * A cancellable track-info lookup. It reads the metadata for its one parameter (an asset
 * descriptor, a path or a stream URI) off the main thread, then hands the result to its callback
 * on the main thread. A lookup that throws reaches the callback's onError; a cancelled one
 * reaches neither.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Map<String, String>> {

	/** Keys of the local tasks' results. */
	static final String KEY_TITLE = "title";
	static final String KEY_ARTIST = "artist";
	static final String KEY_ALBUM = "album";
	static final String KEY_YEAR = "year";

	/**
	 * Receives a lookup's outcome on the main thread.
	 */
	public interface Callback {
		void onMetadata(Map<String, String> metadata);
		void onError();
	}

	private final Callback callback;

	protected MetadataTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the metadata for one parameter; runs on the background thread.
	 */
	protected abstract Map<String, String> read(P param) throws Exception;

	@Override
	protected Map<String, String> doInBackground(P... params) {
		try {
			return read(params[0]);
		} catch (Exception e) {
			// A null result marks the failed lookup for onPostExecute.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Map<String, String> metadata) {
		if (metadata != null) {
			callback.onMetadata(metadata);
		} else {
			callback.onError();
		}
	}

	/**
	 * The local tasks' common part: title, artist, album and year from a retriever whose data
	 * source is set. A missing tag is null.
	 */
	static Map<String, String> readTags(MediaMetadataRetriever retriever) {
		Map<String, String> tags = new HashMap<String, String>();
		tags.put(KEY_TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		tags.put(KEY_ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		tags.put(KEY_ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		tags.put(KEY_YEAR, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return tags;
	}
}
