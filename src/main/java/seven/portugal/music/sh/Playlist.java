package seven.portugal.music.sh;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index (-1 for none), a playlist mode with its
 * shuffle order, a repeat mode and the play state last synced from AudioService. The folder is
 * where the bundled files sit, and the assets prefix of every ASSET item. A playlist is identified
 * by its folder and the class of the screen that owns it, so a playlist loaded from a file is the
 * same playlist as the one that was saved.
 */
public class Playlist {

	/**
	 * The playlist AudioService last synced its play state into. Only one playlist plays at a
	 * time, so the one synced before it drops back to Stopped.
	 */
	private static Playlist syncedPlaylist;

	private final String folder;
	private final PlaylistType type;
	private final String ownerClassName;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private int[] shuffleOrder;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayState playState = PlayState.Stopped;

	public Playlist(String folder, PlaylistType type, String ownerClassName) {
		this.folder = folder;
		this.type = type;
		this.ownerClassName = ownerClassName;
	}

	public final void add(AudioItem item) {
		items.add(item);
		shuffleOrder = null;
	}

	public final int size() {
		return items.size();
	}

	public final String getFolder() {
		return folder;
	}

	public final PlaylistType getType() {
		return type;
	}

	public final String getOwnerClassName() {
		return ownerClassName;
	}

	/**
	 * True for a playlist of the same folder and owner, whichever instance holds it.
	 */
	public final boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(folder, other.folder)
				&& TextUtils.equals(ownerClassName, other.ownerClassName);
	}

	/**
	 * True only for this very instance: it already holds every change made to the other.
	 */
	public final boolean isSameAs(Playlist other) {
		return this == other;
	}

	public final PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public final void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
		if (mode == PlaylistMode.SHUFFLE && shuffleOrder == null) {
			shuffle();
		}
	}

	/**
	 * Makes a new random order of all items.
	 */
	public final void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	public final boolean hasSameShuffle(Playlist other) {
		return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
	}

	public final RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public final void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public final PlayState getPlayState() {
		return playState;
	}

	public final void setPlayState(PlayState state) {
		playState = state;
	}

	/**
	 * Takes AudioService's play state and makes this the synced playlist.
	 */
	final void syncPlayState(PlayState state) {
		if (syncedPlaylist != null && syncedPlaylist != this) {
			syncedPlaylist.setPlayState(PlayState.Stopped);
		}
		syncedPlaylist = this;
		playState = state;
	}

	/**
	 * Forgets the synced playlist, so the next sync leaves the one before it as it is.
	 */
	public static void resetSyncState() {
		syncedPlaylist = null;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Takes -1 or a valid index; any other value is ignored.
	 */
	public final void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public final boolean isCurrentIndex(int index) {
		return currentIndex != -1 && currentIndex == index;
	}

	public final boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public final AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public final String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public final AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public final int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The playlist index at a position of the play order: the shuffle order in SHUFFLE mode, the
	 * list order otherwise.
	 */
	private int indexAt(int position) {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder[position];
		}
		return position;
	}

	private int positionOfCurrent() {
		for (int position = 0; position < items.size(); position++) {
			if (indexAt(position) == currentIndex) {
				return position;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. A finished track is played again under
	 * ONE_TRACK; the user's next always moves on. Past the last track the order starts over only
	 * under ALL_TRACKS. Returns false when the current track stays as it was.
	 */
	public final boolean moveToNext(TrackChangeReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason != TrackChangeReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int position = positionOfCurrent() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first one it goes to the last
	 * under ALL_TRACKS and stays otherwise. Returns false when the current track stays as it was.
	 */
	public final boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int position = positionOfCurrent() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				if (currentIndex != -1) {
					return false;
				}
				position = 0;
			} else {
				position = items.size() - 1;
			}
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * True when this app's bundled tracks are given by the Audio45423_track_* arrays, so the
	 * playlist is expanded from them by Audio45423_PlaylistManager.
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Audio45423_track_files).length > 0;
	}
}
