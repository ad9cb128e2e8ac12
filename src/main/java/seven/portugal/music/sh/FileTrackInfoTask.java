package seven.portugal.music.sh;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a track that is not an asset: a local file from its path, a remote file from
 * its URL.
 */
public class FileTrackInfoTask extends MetadataTask<String> {

	public FileTrackInfoTask(LocalTrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Map<String, String> read(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource(String) takes a local path only; a URL goes with its (empty) headers.
			if (URLUtil.isNetworkUrl(uri)) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
