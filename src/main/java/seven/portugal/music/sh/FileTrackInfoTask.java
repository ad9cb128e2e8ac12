package seven.portugal.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.Map;

/**
 * Reads a local file's tags from its path.
 */
public class FileTrackInfoTask extends MetadataTask<String> {

	public FileTrackInfoTask(LocalTrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Map<String, String> read(String path) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
