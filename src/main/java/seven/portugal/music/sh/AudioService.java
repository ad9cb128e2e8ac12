package seven.portugal.music.sh;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands it with one MediaPlayer. It is bound with the
 * START action and started with PLAY, PAUSE, STOP, PREVIOUS and NEXT, and broadcasts every change:
 * play state, now-playing text, position after a seek, track change and errors. At a track's end
 * it goes on as the playlist's repeat and shuffle modes say. It is sticky: a service the system
 * restarts after killing it comes back without its playlist and says so through wasResumed.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String ACTION_START = "seven.portugal.music.sh.audio.action.START";
	static final String ACTION_PLAY = "seven.portugal.music.sh.audio.action.PLAY";
	static final String ACTION_PAUSE = "seven.portugal.music.sh.audio.action.PAUSE";
	static final String ACTION_STOP = "seven.portugal.music.sh.audio.action.STOP";
	static final String ACTION_PREVIOUS = "seven.portugal.music.sh.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "seven.portugal.music.sh.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "seven.portugal.music.sh.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "seven.portugal.music.sh.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "seven.portugal.music.sh.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "seven.portugal.music.sh.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "seven.portugal.music.sh.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "seven.portugal.music.sh.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "seven.portugal.music.sh.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "seven.portugal.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "seven.portugal.music.sh.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "seven.portugal.music.sh.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "seven.portugal.music.sh.broadcast.ERROR";

	/**
	 * Null while stopped. A new one is made for every track, and callbacks of an older one are
	 * ignored.
	 */
	MediaPlayer player;
	private boolean prepared;
	private Playlist playlist;
	/**
	 * The item the player was last given. It stays after a stop, so the playlist index can be
	 * matched against it when a screen hands over a reloaded playlist.
	 */
	private AudioItem currentItem;
	private PlayState playState = PlayState.Stopped;
	private int playerType;
	private boolean restartPending;
	private boolean resumed;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// Restarted by the system after it killed the service: the playlist is lost.
			resumed = true;
			return START_STICKY;
		}
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				startTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveToNext(TrackChangeReason.MANUAL)) {
				startTrack(playlist.getCurrentIndex());
			}
		}
		// START is the bind intent; started, it has nothing to do.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			stopPlayback();
		}
		super.onDestroy();
	}

	/**
	 * Index -1 plays the playlist's current track, or its first when it has none. The track the
	 * player is paused on is resumed, and one it is already preparing or playing goes on.
	 */
	private void play(int trackIndex) {
		int index = trackIndex;
		if (playlist != null && index == -1) {
			index = (playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			// The next screen that hands over a playlist restarts playback (see refreshList).
			restartPending = true;
			return;
		}
		restartPending = false;
		if (playState != PlayState.Stopped && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			if (playState == PlayState.Paused) {
				player.start();
				setState(PlayState.Playing);
			}
		} else {
			startTrack(index);
		}
	}

	/**
	 * Makes the track current and prepares it from the start; it plays once prepared.
	 */
	private void startTrack(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
		trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
		broadcast(trackIntent);
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(textIntent);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			switch (currentItem.getSourceType()) {
			case ASSET : {
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
				break;
			}
			default :
				// A FILE item is a path; remote files and live streams are URLs.
				player.setDataSource(currentItem.getUri());
				break;
			}
			setState(PlayState.Preparing);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			failTrack();
		}
	}

	/**
	 * Stops on a track that cannot be opened or played. The error goes out after the Stopped
	 * state, whose handler would blank the title otherwise.
	 */
	private void failTrack() {
		stopPlayback();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + getNowPlayingText() + ".");
		broadcast(intent);
	}

	private void pause() {
		if (playState == PlayState.Playing) {
			player.pause();
			setState(PlayState.Paused);
		}
	}

	private void stopPlayback() {
		releasePlayer();
		setState(PlayState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlayState state) {
		playState = state;
		syncState();
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			prepared = true;
			mp.start();
			setState(PlayState.Playing);
		}
	}

	/**
	 * The playlist decides what comes next: the same track under ONE_TRACK, the first after the
	 * last under ALL_TRACKS, nothing after the last under OFF.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			if (playlist != null && playlist.moveToNext(TrackChangeReason.COMPLETED)) {
				startTrack(playlist.getCurrentIndex());
			} else {
				stopPlayback();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			failTrack();
		}
		// Handled, so no completion follows.
		return true;
	}

	// SCREEN INTERFACE

	public final Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Another playlist than the one held stops what plays from the old one.
	 */
	public final void setPlaylist(Playlist newPlaylist) {
		if (playlist != null && !playlist.isSamePlaylist(newPlaylist)) {
			if (player != null) {
				stopPlayback();
			}
			currentItem = null;
		}
		playlist = newPlaylist;
	}

	/**
	 * Pushes the play state into the playlist held.
	 */
	public final void syncState() {
		if (playlist != null) {
			playlist.syncPlayState(playState);
		}
	}

	public final void setRestartPending(boolean pending) {
		restartPending = pending;
	}

	public final boolean isRestartPending() {
		return restartPending;
	}

	public final boolean wasResumed() {
		return resumed;
	}

	public final String getPlayAction() {
		return ACTION_PLAY;
	}

	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	public final String getStopAction() {
		return ACTION_STOP;
	}

	public final String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public final String getNextAction() {
		return ACTION_NEXT;
	}

	public final PlaylistMode getPlaylistMode() {
		return (playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL);
	}

	public final RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF);
	}

	public final void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	/**
	 * True from the moment the player is prepared until it is stopped; a paused track counts.
	 */
	public final boolean hasPreparedTrack() {
		return prepared;
	}

	/**
	 * The current item's title with its credits, as in "Song (Artist, Composer, Conductor)"; its
	 * URI when it has no title; "" without an item.
	 */
	public final String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.getTitle();
		if (title == null || title.length() == 0) {
			return currentItem.getUri();
		}
		String credits = "";
		for (String credit : new String[] { currentItem.getArtist(), currentItem.getComposer(), currentItem.getConductor() }) {
			if (credit != null && credit.length() > 0) {
				credits += (credits.length() > 0 ? ", " : "") + credit;
			}
		}
		return (credits.length() > 0 ? title + " (" + credits + ")" : title);
	}

	public final AudioItem getCurrentItem() {
		return currentItem;
	}

	public final int getDuration() {
		return (prepared ? player.getDuration() : -1);
	}

	public final int getPosition() {
		return (prepared ? player.getCurrentPosition() : -1);
	}

	public final boolean isPlaying() {
		return playState == PlayState.Playing;
	}

	/**
	 * Seeks the prepared track and broadcasts the new position.
	 */
	public final void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	public final PlayState getPlayState() {
		return playState;
	}
}
