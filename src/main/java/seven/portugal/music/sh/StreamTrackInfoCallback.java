package seven.portugal.music.sh;

import java.util.Map;

/**
 * The live-stream variant of LocalTrackInfoCallback: the station name (icy-name) is the title and
 * the stream's current StreamTitle is the shoutcast text; a stream has no artist, album or year.
 */
public class StreamTrackInfoCallback extends LocalTrackInfoCallback {

	public StreamTrackInfoCallback(Audio45423 activity, AudioItem item) {
		super(activity, item);
	}

	@Override
	void fill(Map<String, String> metadata) {
		activity.trackInfoTitle = titleOr(metadata.get(StreamTrackInfoTask.ICY_NAME));
		activity.trackInfoArtist = null;
		activity.trackInfoAlbum = null;
		activity.trackInfoYear = null;
		activity.trackInfoShoutcast = metadata.get(StreamTrackInfoTask.STREAM_TITLE);
	}
}
