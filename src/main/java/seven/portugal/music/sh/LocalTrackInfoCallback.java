package seven.portugal.music.sh;

import android.text.TextUtils;

import java.util.Map;

/**
 * Takes a local track's tags into the activity's track-info fields, then swaps the "getting track
 * info" progress (dialog 3) for the track-info dialog (2). A failed lookup goes to
 * TrackInfoErrorNotifier.
 */
public class LocalTrackInfoCallback implements MetadataTask.Callback {

	final Audio45423 activity;
	final AudioItem item;

	public LocalTrackInfoCallback(Audio45423 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(Map<String, String> metadata) {
		fill(metadata);
		activity.trackInfoDescription = item.getDescription();
		// A new track's info starts at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.loadTask = null;
		// Removed rather than dismissed: a recreate prepares every managed dialog again, and a kept
		// dialog 3 would then start a lookup with no item.
		activity.removeDialog(3);
		activity.showDialog(2);
	}

	@Override
	public void onError() {
		new TrackInfoErrorNotifier(activity, item).run();
	}

	/**
	 * Sets the title, artist, album, year and shoutcast fields from the result.
	 */
	void fill(Map<String, String> metadata) {
		activity.trackInfoTitle = titleOr(metadata.get(MetadataTask.KEY_TITLE));
		activity.trackInfoArtist = metadata.get(MetadataTask.KEY_ARTIST);
		activity.trackInfoAlbum = metadata.get(MetadataTask.KEY_ALBUM);
		activity.trackInfoYear = metadata.get(MetadataTask.KEY_YEAR);
		activity.trackInfoShoutcast = null;
	}

	/**
	 * The given title, or the item's own when it is empty.
	 */
	String titleOr(String title) {
		return TextUtils.isEmpty(title) ? item.getTitle() : title;
	}
}
