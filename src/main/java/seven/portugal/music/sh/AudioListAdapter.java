/*
 * Serves a Playlist to a list view: getCount and getItem read from the playlist and report an
 * empty list while it is null, and getView fills a recycled or newly inflated row from the item at
 * that position. setPlaylist swaps the list the rows are read from.
 */
package seven.portugal.music.sh;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per playlist item: its title and description. The row of the playlist's current track
 * is highlighted, with its title in the colour of the player's title.
 */
public class AudioListAdapter extends BaseAdapter {

	private final Audio45423 activity;
	private Playlist playlist;

	public AudioListAdapter(Audio45423 activity, Playlist playlist) {
		this.activity = activity;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this call the list keeps showing the old playlist's rows until something else
		// refreshes it.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes when the playlist changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(R.layout.audio_list_item, parent, false);
		}
		AudioItem item = (AudioItem)getItem(position);
		TextView titleView = (TextView)row.findViewById(R.id.item_title);
		TextView descriptionView = (TextView)row.findViewById(R.id.item_description);
		titleView.setText(item != null ? item.getTitle() : "");
		String description = (item != null ? item.getDescription() : null);
		descriptionView.setText(description);
		// A null or empty description is hidden with GONE, so the row takes only the title's
		// height.
		descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		// Both colours are set on every row, because a recycled row may still carry the highlight
		// of the track it showed before.
		row.setBackgroundColor(current ? 0x40f3c200 : Color.TRANSPARENT);
		titleView.setTextColor(current ? 0xfff3c200 : Color.WHITE);
		return row;
	}
}
