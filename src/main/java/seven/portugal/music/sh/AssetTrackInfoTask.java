package seven.portugal.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.Map;

/**
 * Reads a bundled asset's tags through its descriptor. The task closes the descriptor when done.
 */
public class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(LocalTrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Map<String, String> read(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a slice of the APK, so the offset and length select it.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} finally {
			retriever.release();
			afd.close();
		}
	}
}
