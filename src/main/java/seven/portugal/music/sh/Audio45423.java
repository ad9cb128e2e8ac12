/*
 * Shows one fixed audio playlist as a list with transport controls, and keeps that view in step
 * with a bound audio playback service, an audio cache service and a playlist manager service. On
 * create it either asks the manager to load a stored copy, when the playlist is expandable, or
 * builds the playlist directly and fills the list. onStart binds the player and registers three
 * receivers whose callbacks update the seek bar, title and list. User actions are sent as intents
 * or calls to the services. Shuffle and repeat choices are kept in shared preferences, and the
 * scroll position and play state are saved on pause. The binding and the receivers are released in
 * onStop.
 */
package seven.portugal.music.sh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio45423 extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean debugEnabled = true;
	
	/**
	 * This is static, so the Home-as-up decision made in onCreate is computed once per process and
	 * shared by every instance of this activity.
	 */
	private static HomeAsUpState homeAsUpState = new HomeAsUpState();
	
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from ActionBarUtils, and it
     * is passed on when the app name is looked up for share text.
     */
    int actionBarTheme = -1;
    
    // Player variables
    private PlayerType playerType = PlayerType.STREAM;
    PlaylistLoadTask playlistLoadTask;
    /**
     * The track-info lookup started by onPrepareDialog for dialog 3. onDestroy cancels it.
     */
    MetadataTask loadTask;
    private Toast toast = null; 
    /**
     * Null until the bound player service is delivered, and null again after onDestroy. Callers
     * check it for null because binding is asynchronous.
     */
    AudioService audioService;
    /**
     * serviceBindRequested marks a bind that has been issued but may not be connected yet. It
     * keeps onStart from binding twice and lets onStop unbind before the connection arrives.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * When this is null, the download and delete actions send intents to the cache service instead
     * of calling it directly.
     */
    AudioCacheService cacheService;
    
    // Activity-specific configuration
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled above, these flags switch context-menu entries on and off. An
     * entry is added only when its flag is true, and the selection handler checks the same flag
     * again.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean downloadEnabled = false;
    /**
     * True when the playlist is managed by the playlist manager service, which loads, expands and
     * saves it as a file, rather than built in place. It is kept across recreation in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Added to each list position to get a playlist index. It is not assigned in this class, so it
     * stays 0 and list positions equal track indexes.
     */
    private int groupOffset;
    
    
    /**
     * The list's scroll state. It is saved in onSaveInstanceState, read back in
     * onRestoreInstanceState, applied once in onResume and then cleared.
     */
    private Parcelable listState;
    /**
     * Remembers a progress request made before the refresh menu item exists. onCreateOptionsMenu
     * shows the spinner when this is true.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh create. The first refreshList that has both a playlist and the service
     * may restart playback, and then clears the flag.
     */
    boolean needsListRefresh;
    
    /**
     * The content view of the track info dialog. It is created in onCreateDialog, filled in
     * onPrepareDialog and read for its scroll offset when state is saved.
     */
    private View trackInfoView;
    private MetadataTask trackInfoTask;
    /**
     * This flag and the trackInfo fields below hold what the track info dialog shows. They go into
     * the saved state, so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The dialog's scroll offset. It is captured only while the dialog is showing and read back
     * with a default of 0.
     */
    int trackInfoScrollY;
    boolean trackInfoEnabled = false;
    /**
     * The item whose track info is being fetched. It is set before showDialog(3) and saved in the
     * instance state. A non-null value after recreation makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    
    Playlist playlist;	// The current audio playlist.
    /**
     * Both buttons are looked up on first use and cached. Only one of the two is visible at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Null until the menu is created, or when the menu has no refresh item. showProgress and
     * hideProgress put a spinner on it or take it off.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Set to null in onStop and looked up again by updateSeekBar. The receivers read it directly,
     * so they check it for null.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing and saved
     * across recreation.
     */
    String statusText;
    
    private ImageView backgroundImage;

    /**
     * Created with the activity on the main thread. It posts track-info notices so they run after
     * onPrepareDialog returns.
     */
    private final Handler handler = new Handler();
    
    private Audio45423$AudioServiceReceiver audioServiceReceiver;
    private Audio45423$SetRingtoneReceiver setRingtoneReceiver;
    private Audio45423$PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Passed to bindService by onStart and playTrack, and released by unbindService in onStop.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    
    private boolean retainingConfig;
    
    /**
     * Holds the handler, task, interval and running flag that startPositionUpdates and
     * stopPositionUpdates work on.
     */
    PositionUpdater positionUpdater = new PositionUpdater(new PositionUpdateTask(this));
    
    /**
     * updateSeekBar posts this one second ahead while the service is playing.
     */
    Runnable seekRunnable = new SeekBarUpdateRunnable(this);
      
    // INTERNAL METHODS
    
    private void showToast(String message) {
    	// Empty or null messages are dropped. A single Toast is created on first use and then
    	// reused, so a new message replaces the text of the same toast instead of making another.
    	if (message == null || message.length() <= 0) {
    		return;
    	}
    	if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
    	if (toast != null) {
	    	toast.setText(message);
	    	toast.show();
    	}
    }
    
    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeLabel(int ringtoneType) {
		String typeLabel;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE :
    		typeLabel = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION :
    		typeLabel = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM :
    		typeLabel = getString(R.string.alarm_sound);
    		break;
    	default :
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return typeLabel;
    }
    
    /**
     * Only SHUFFLE shows the on icon, and every other mode shows the off icon. Nothing happens
     * when the indicator is not in the layout.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
        	switch (mode) {
        	case SEQUENTIAL :
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        		break;
        	case SHUFFLE :
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        		break;
        	default :
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        		break;
        	}
        }
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be a
     * different object. The service copy is reshuffled only when there is no activity copy or
     * hasSameShuffle reports a different order. The choice is then stored under PLAYLIST_MODE,
     * where getShuffleMode reads it, and the message is shown if one is given.
     */
    private void setShuffleMode(PlaylistMode newMode, String message) {
        if (playlist != null) {
    		playlist.setPlaylistMode(newMode);
        	if (newMode == PlaylistMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
        	activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
        	activePlaylist.setPlaylistMode(newMode);
        	if (newMode == PlaylistMode.SHUFFLE && (playlist == null || !activePlaylist.hasSameShuffle(playlist))) {
        		activePlaylist.shuffle();
        	}
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("seven.portugal.music.sh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", newMode.name());
        		editor.commit();
        	}
        }
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * Preferences decide: the stored name, or SEQUENTIAL when none is stored. The playlist and
     * service fallbacks apply only when the preferences object is null. valueOf throws if the
     * stored name is not a PlaylistMode constant.
     */
    final PlaylistMode getShuffleMode() {
    	PlaylistMode shuffleMode = null;
    	SharedPreferences prefs = getSharedPreferences("seven.portugal.music.sh.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    	}
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.getPlaylistMode();
    		} else if (audioService != null) {
    			shuffleMode = audioService.getPlaylistMode();
    		} else {
    			shuffleMode = PlaylistMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }

    /**
     * OFF, ONE_TRACK and ALL_TRACKS each have their own icon, and any other value shows the off
     * icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
        	switch (mode) {
        	case OFF :
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        		break;
        	case ONE_TRACK :
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        		break;
        	case ALL_TRACKS :
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        		break;
        	default :
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        		break;
        	}
        }
    }
    
    /**
     * Sets the mode on the service and on the activity's playlist, whichever exist, and updates
     * the indicator. It stores the mode under REPEAT_MODE so getRepeatMode returns it, and shows
     * the message if one is given.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
        	audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
        	playlist.setRepeatMode(newMode);
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("seven.portugal.music.sh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", newMode.name());
        		editor.commit();
        	}
        }
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * True when the service is bound and holds the same playlist as this activity, as judged by
     * isSamePlaylist rather than by reference. The receivers and the seek bar only follow the
     * service while this holds.
     */
    final boolean isPlayingPlaylist() {
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Same rules as getShuffleMode: the stored REPEAT_MODE wins, with OFF as the default. The
     * playlist and service are consulted only if the preferences object is null.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
    	SharedPreferences prefs = getSharedPreferences("seven.portugal.music.sh.AudioActivity", MODE_PRIVATE);
    	if (prefs != null) {
    		repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	}
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.getRepeatMode();
    		} else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		} else {
    			repeatMode = RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
    }

	/**
	 * The pause button shows only when playing is true and the service is on this playlist.
	 * Otherwise the play button shows.
	 */
	void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = (playing && isPlayingPlaylist());
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (showPause) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPause) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}
	
	/**
	 * Marks the index as current. Then, if the list has an item there and the service is bound, it
	 * gives the service this playlist and starts it with a play intent that carries the index. If
	 * the service is not bound yet, a bind is requested. Otherwise the seek bar is refreshed right
	 * away.
	 */
	void playTrack(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
    	AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
    	if (audioItem != null) {
    		if (audioService != null) {
    	    	// Hand the current playlist to the service.
    	    	audioService.setPlaylist(playlist);
            	audioService.syncState();
        		audioService.setRestartPending(false);
        		final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio45423.this, audioService.getClass());
        		playIntent.putExtra("seven.portugal.music.sh.extra.TRACK_INDEX", trackIndex);
        		startService(playIntent);
        		// Dropping the cached view makes updateSeekBar fetch the now-playing text again,
        		// because it only sets the title while this field is null.
        		trackTitleView = null;
    	    	if (!serviceBound) {
    	    		serviceBindRequested = true;
    	    		bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
    	    	} else {
        			updateSeekBar();
    	    	}
    		}
    	}
	}
	
	/**
	 * The text is recorded in statusText even when the view is missing, so it still reaches the
	 * saved state.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Acts only once the elapsed-time view has been looked up. It cancels the pending task, clears
	 * the running flag and makes the time view visible.
	 */
	final void stopPositionUpdates() {
		if (positionUpdater != null && timeCurrentView != null) {
			positionUpdater.handler.removeCallbacks(positionUpdater.task);
			positionUpdater.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The running flag keeps repeated calls from posting the task twice. The first run comes one
	 * interval after the call.
	 */
	void startPositionUpdates() {
		if (positionUpdater != null) {
			if (!positionUpdater.running) {
				positionUpdater.handler.postDelayed(positionUpdater.task, positionUpdater.interval);
				positionUpdater.running = true;
			}
		}
	}
	
	/**
	 * Uses the title, or the URI when the title is empty. With a title, any artist, composer and
	 * conductor follow in parentheses, separated by commas, and the URI is appended when the item
	 * asks for it to be shared. Example: title Song, artist A, no composer and conductor C give
	 * Song (A, C). The text is then wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) { 
		String nowPlayingText = "";
		if (audioItem != null) {
			nowPlayingText = audioItem.getTitle();
			if (nowPlayingText == null || nowPlayingText.length() <= 0) {
				nowPlayingText = audioItem.getUri();
				if (nowPlayingText != null && nowPlayingText.length() > 0) {
					nowPlayingText = audioItem.getUri();
				} else {
					nowPlayingText = "";
				}
			} else {
				String artist = audioItem.getArtist();
				String composer = audioItem.getComposer();
				String conductor = audioItem.getConductor();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasComposer = (composer != null && composer.length() > 0);
				boolean hasConductor = (conductor != null && conductor.length() > 0);
				if (hasArtist || hasComposer || hasConductor) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasComposer) {
							nowPlayingText += ", " + composer;
						}
						if (hasConductor) {
							nowPlayingText += ", " + conductor;
						}
					} else if (hasComposer) {
						nowPlayingText += composer;
						if (hasConductor) {
							nowPlayingText += ", " + conductor;
						}
					} else if (hasConductor) {
						nowPlayingText += conductor;
					}
					nowPlayingText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
			}
		} else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	
    /**
     * Unlike updateSeekBar, this keeps a cached seek bar and looks it up only when it is missing.
     */
    void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
   }
    
    /**
     * The seek bar is always looked up again, since onStop clears it. With the service on this
     * playlist and a prepared track, it sets the maximum to the duration and shows the position
     * and total time, where -1 from the service shows as 0:00. While playing it schedules
     * seekRunnable one second later. A new change listener is attached and the buttons follow the
     * service. If another playlist is playing, the bar is disabled.
     */
    final void updateSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingPlaylist()) {
    			seekBar.setEnabled(true);
    	        int progress = 0;
    			if (audioService.hasPreparedTrack()) {
    				int duration = audioService.getDuration();
    				seekBar.setMax(duration);
    				// The title is fetched only when the cached title view was dropped, as
    				// playTrack and onStop do.
    				if (trackTitleView == null) {
	    				String trackTitle = audioService.getNowPlayingText();
	   					setTrackTitle(trackTitle);
    				}
    				progress = audioService.getPosition();
    				if (progress != -1) {
    					seekBar.setProgress(progress);
	    				setCurrentTime(TimeFormatter.format(progress));
    				} else {
    					seekBar.setProgress(0);
        				setCurrentTime("0:00");
    				}
    				duration = audioService.getDuration();
    				if (duration != -1) {
        				setTotalTime(TimeFormatter.format(duration));
    				} else {
        				setTotalTime("0:00");
    				}
    				if (audioService.isPlaying()) {
    					// Schedule periodic position update.
    					seekBar.postDelayed(seekRunnable, 1000L);
    				}
    			} else {
    				seekBar.setProgress(0);
    			}
    			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
    	    	updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
    	}
    }   
    
    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * cache service gives for that URI.
     */
    boolean isCached(String uri) {
    	return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // PLAYLIST MANAGEMENT

	private void startPlaylistLoad(long maxPlaylistAge) {
		// Asks the manager service to load the stored playlist file, passing on the maximum age in
		// milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
		final Intent loadIntent = new Intent("seven.portugal.music.sh.Audio45423.PlaylistManager.action.LOAD", null, Audio45423.this, Audio45423_PlaylistManager.class);
		loadIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.FILENAME", "Audio45423_playlist.json");
		loadIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(loadIntent);
	}

	/**
	 * Builds the playlist with the current modes, puts it in the manager's static slot, and starts
	 * EXPAND with the track resource arrays and the file to save to. It then shows the spinner. If
	 * the builder returns null, a toast is shown and the list is redrawn with the existing
	 * playlist.
	 */
	final void expandPlaylist() {
		final Intent expandIntent = new Intent("seven.portugal.music.sh.Audio45423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio45423_PlaylistManager.class);
    	final Playlist expandedPlaylist = new PlaylistBuilder(this)
    		.setPath("Audio45423/playlist_380294_271569_45423")
    		.setType(PlaylistType.AUTOMATIC)
    		.setPlaylistMode(getShuffleMode())
    		.setRepeatMode(getRepeatMode())
    		.setOwnerClassName(getClass().getName())
    		.build();
		if (expandedPlaylist != null) {
    		Audio45423_PlaylistManager.setPlaylist(expandedPlaylist);
    		expandIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45423_track_files);
    		expandIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45423_track_titles);
    		expandIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45423_track_descriptions);
    		expandIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45423_track_types);
            expandIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.FILENAME", "Audio45423_playlist.json");
    		expandIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(expandIntent);
    		showProgress();
    	} else {
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		refreshList(getListView());
    	}
	}

	/**
	 * The playlist is put in the manager's static slot before the SAVE intent, which carries only
	 * the file name, is sent.
	 */
	final void savePlaylist() {
		final Intent saveIntent = new Intent("seven.portugal.music.sh.Audio45423.PlaylistManager.action.SAVE", null, Audio45423.this, Audio45423_PlaylistManager.class);
		saveIntent.putExtra("seven.portugal.music.sh.PlaylistManager.extra.FILENAME", "Audio45423_playlist.json");
		Audio45423_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands a freshly loaded playlist to the service. If the service's playlist is neither the
	 * same object as this activity's playlist (isSameAs) nor the same playlist as the loaded one,
	 * the method returns and the service is left alone. When it does continue, the loaded copy
	 * takes over the service's current index and play state. With no service playlist, the loaded
	 * one is set directly.
	 */
	void applyLoadedPlaylist(Playlist loadedPlaylist) {
    	if (audioService != null && loadedPlaylist != null) {
    		Playlist currentServicePlaylist = audioService.getPlaylist();
	    	if (currentServicePlaylist != null) {
	    		Playlist.resetSyncState();
	    		if (!currentServicePlaylist.isSameAs(playlist)) {
	    			if (!currentServicePlaylist.isSamePlaylist(loadedPlaylist)) {
	    				return;
	    			}
    	    		// Example: the service's index is 3 but its current item now sits at index 5
    	    		// of the loaded copy. The item check at 3 fails, indexOfItem gives 5, and 5
    	    		// becomes the loaded copy's current index if it is valid. If the item cannot
    	    		// be found, the URI is tried next.
    	    		int curPos = currentServicePlaylist.getCurrentIndex();
    	    		if (curPos == -1 || !AudioItem.isSame(currentServicePlaylist.getItem(curPos), audioService.getCurrentItem())) {
    	    			AudioItem serviceAudioItem = audioService.getCurrentItem();
    		    		if (serviceAudioItem != null) {
    		    			curPos = loadedPlaylist.indexOfItem(serviceAudioItem);
    			    		if (curPos == -1) {
    			    			curPos = loadedPlaylist.indexOfUri(serviceAudioItem.getUri());
    			    		}
    		    		} else {
    		    			curPos = -1;
    		    		}
    	    		}
    	    		if (loadedPlaylist.isValidIndex(curPos)) {
    	    			loadedPlaylist.setCurrentIndex(curPos);
    	    		}
	    		}
	    		loadedPlaylist.setPlayState(audioService.getPlayState());
	    	}
	    	audioService.setPlaylist(loadedPlaylist);
        	audioService.syncState();
    	}
	}
	
    // ACTIVITY LIFECYCLE
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share provider gets a share intent built from whatever is playing now, and with
        // shareMenuEnabled false the share item is removed. The refresh item stays only when
        // needRefreshAction is true, and a progress request made before the menu existed is shown
        // now.
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	final ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
            	shareProvider.setShareHistoryFileName("share_history.xml");
            	shareProvider.setShareIntent(createShareIntent());
            }
        } else {
        	menu.removeItem(R.id.share);
        }
    	inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (progressVisible) {
    			showProgress();
    		}
    	} else {
    		refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes stored in preferences. Any shuffle mode
        // other than SEQUENTIAL checks shuffle on.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
        	final SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
        	if (shuffleModeSubMenu != null) {
        		PlaylistMode shuffleMode = getShuffleMode();
        		int itemId = 0;
        		switch (shuffleMode) {
        		case SEQUENTIAL :
        			itemId = R.id.shuffle_mode_off;
        			break;
        		default :
        			itemId = R.id.shuffle_mode_on;
        			break;
        		}
        		final MenuItem checkedItem = shuffleModeSubMenu.findItem(itemId);
        		if (checkedItem != null) {
        			checkedItem.setChecked(true);
        		}
        	}
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
        	final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
        	if (repeatModeSubMenu != null) {
        		RepeatMode repeatMode = getRepeatMode();
        		int itemId = 0;
        		switch (repeatMode) {
        		case OFF :
        			itemId = R.id.repeat_mode_off;
        			break;
        		case ONE_TRACK :
        			itemId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS :
        			itemId = R.id.repeat_mode_all;
        			break;
        		default :
        			itemId = R.id.repeat_mode_off;
        			break;
        		}
        		final MenuItem checkedItem = repeatModeSubMenu.findItem(itemId);
        		if (checkedItem != null) {
        			checkedItem.setChecked(true);
        		}
        	}
        }
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        // The shuffle items do not set handled, so after changing the mode they continue into the
        // second switch and then the superclass.
        switch (item.getItemId()) {
	        case R.id.stop :
	        	if (audioService != null) {
	               	startService(new Intent(audioService.getStopAction(), null, Audio45423.this, audioService.getClass()));
	        	}
	        	handled = true;
	        	break;
	        case R.id.refresh :
	        	// The scroll position and play state are saved before the playlist is rebuilt
	        	// through the manager.
	        	savePlaylistState();
	        	expandPlaylist();
	        	handled = true;
	        	break;
        	case R.id.share :
        		startActivity(createShareIntent());
        		handled = true;
        		break;
	        case R.id.shuffle_mode_on :
	        	setShuffleMode(PlaylistMode.SHUFFLE, null);
	        	break;
	        case R.id.shuffle_mode_off :
	        	setShuffleMode(PlaylistMode.SEQUENTIAL, null);
	        	break;
	        // The repeat choices take effect and count as handled only when a playlist exists.
	        case R.id.repeat_mode_off :
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
	            	handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_single :
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	            	handled = true;
	        	}
	        	break;
	        case R.id.repeat_mode_all :
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            	handled = true;
	        	}
	        	break;
	        case R.id.goto_current_track :
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
        }
    	// Items not handled above are checked for home and about. Anything else goes to the
    	// superclass.
    	if (!handled) {
    		handled = true;
    		switch (item.getItemId()) {
    		case android.R.id.home :
	            // app icon in Action Bar clicked; go home
            	Intent upIntent = NavUtils.getParentActivityIntent(this);
            	if (upIntent == null) {
    	        	handled = false;
            	} else {
            		// A placeholder parent declared in the manifest is swapped for the class
            		// ActionBarUtils returns. If there is none, up navigation is left to the
            		// superclass.
            		String upClassName = upIntent.getComponent().getClassName();
            		if (ActionBarUtils.isPlaceholderParent(upClassName)) {
            			Class<?> upClass = ActionBarUtils.getUpClass(this);
    	        		if (upClass != null) {
	    	            	upIntent = new Intent(Intent.ACTION_MAIN).setClassName(this, upClass.getName());
    	        		} else {
    						Log.w("ActionBarUtils", "No valid parent -- getUpClass() returned null.");
    	    	        	handled = false;
    	        		}
            		}
            		if (handled) {
	            		upIntent.putExtra("HomeAsUp", true);
		            	// When up should start a new task, a back stack is built from the parent
		            	// chain. Otherwise the parent is brought forward in this task.
		            	if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		                    TaskStackBuilder.create(this)
		                            .addNextIntentWithParentStack(upIntent)
		                            .startActivities();
		                } else {
		                    // This activity is part of the application's task, so simply
		                    // navigate up to the hierarchical parent activity.
		    	        	if (!"seven.portugal.music.sh.Dashboard_000".equals(upIntent.getComponent().getClassName()) || ActionBarUtils.hasDashboard()) {
		    	        		// This is reached only when the parent is not the dashboard class
		    	        		// or ActionBarUtils reports that a dashboard exists. CLEAR_TOP
		    	        		// reuses the parent instance if it is already in the task.
		    	        		upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                    startActivity(upIntent);
		    	        	}
		                }
            		}
            	}
        		break;
    		case R.id.about :
    			showDialog(0);
    			handled = true;
    			break;
    		default :
    			handled = false;
    			break;
    		}
    	}
    	if (!handled) {
    		handled = super.onOptionsItemSelected(item);
    	}
    	return handled;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.audio_list);
   		// The controls layout is inflated into the stub, and the stub is hidden if inflation gives
   		// no view. The title colour is parsed at run time, and a parse failure keeps the default
   		// colour.
   		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
   		if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        final View inflatedStub = stub.inflate();
	        if (inflatedStub == null) {
	        	stub.setVisibility(View.GONE);
	        } else {
	        	final TextView trackTitleView = (TextView)inflatedStub.findViewById(R.id.track_title);
	        	if (trackTitleView != null) {
		       	 	try {
		       	 		int color = Color.parseColor("#f3c200");
		       	 		trackTitleView.setTextColor(color);
		       	 	}
		       	 	catch (IllegalArgumentException exception) {
		       	 		// Do nothing...
		       	 	}
	        	}
	        }
   		}
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        final View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        final View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }
    	// The theme is resolved only once, and later lookups of the app name for sharing use it.
    	if (actionBarTheme == -1) {
	    	actionBarTheme = ActionBarUtils.getActionBarTheme(this);
    	}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	// Decide once whether the Home-as-up indicator is shown.
        	// The first operand is always false, so only a non-null up class turns the indicator
        	// on. The answer is kept in the static state for the rest of the process.
        	if (!homeAsUpState.checked) {
        		homeAsUpState.useHomeAsUp = !"none".equals("none") || ActionBarUtils.getUpClass(this) != null;
        		homeAsUpState.checked = true;
        	}
        	ActionBarUtils.setDisplayHomeAsUp(actionBar, homeAsUpState.useHomeAsUp);
        }
        final ListView listView = getListView();
        // A long press on a row opens the track menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
	        Resources resources = getResources();
	        if (backgroundImage != null) {
	        	// Downsample the background bitmap.
	        	// First decode with inJustDecodeBounds=true to check dimensions
	        	final BitmapFactory.Options options = new BitmapFactory.Options();
	        	options.inJustDecodeBounds = true;
	        	BitmapFactory.decodeResource(resources, R.drawable.audio45423_background_image, options);
	        	// Calculate inSampleSize
	    		int reqWidth = 1024;
	    		int reqHeight = 1024;
	        	options.inSampleSize = BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
	        	// Decode bitmap with inSampleSize set
	        	options.inJustDecodeBounds = false;
		        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.audio45423_background_image, options);
		        if (bitmap != null) {
		        	backgroundImage.setImageBitmap(bitmap);
		        }
	        }
        }
        final View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	// Half-transparent dark grey: alpha 0x7f with RGB 0x333333.
        	backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        
        boolean restartFromSaved = false;
		// Restores the track-info data, title text and the progress and refresh flags. A pending
		// lookup item marks a restart, which later forces a playlist load with no allowed age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				restartFromSaved = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh create, with no saved state, allows refreshList to restart playback.
		needsListRefresh = (savedInstanceState == null);
		// If the manager is idle, an expandable playlist is requested from the manager, while a
		// fixed playlist is built and shown at once. If the manager is busy, the list is left to
		// PlaylistManagerReceiver and only the flags and spinner are set here.
		if (!Audio45423_PlaylistManager.isBusy(this)) {
   			playlistExpandable = Playlist.isExpandable(this);
   		    if (playlistExpandable) {
	   			needRefreshAction = true;
   		    	// A day, or 0 when restoring track info or a pending lookup.
   		    	long maxAge = ((showingTrackInfo || restartFromSaved) ? 0L : DateUtils.DAY_IN_MILLIS);
   		    	startPlaylistLoad(maxAge);
   		    } else {
	        	// Create a playlist from the existing preload list.
		        playlist = new PlaylistBuilder(this)
		        	.setPath("Audio45423/playlist_380294_271569_45423")
		        	.setContext(this)
		        	.setType(PlaylistType.AUTOMATIC)
		        	.setPlaylistMode(getShuffleMode())
		        	.setRepeatMode(getRepeatMode())
		        	.setOwnerClassName(getClass().getName())
		        	.build();
		        refreshList(listView);
   		    }
   		} else {
    		// Flags restored from saved state are kept, and only a fresh create recomputes them.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this);
    			needRefreshAction = playlistExpandable;
   			}
			if (Audio45423_PlaylistManager.isExpanding(this)) {
       			showProgress();
       		}
   		}
		
		// The hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onActivityCreated(this);
		Intent intent = getIntent();
		if (intent != null && !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			String action = intent.getAction();
			if (action != null) {
				action.equals(Intent.ACTION_MAIN);
			}
		}
		ActivityTracker.trackActivityStart();
    }
    
    @Override 
    protected void onStart() {
    	super.onStart();
   		ActivityTracker.onActivityStarted(this);
    	getSupportActionBar();
    	playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start. The bind intent names the player service's start action with
		// player type 0, and BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceBindRequested) {
    		serviceBindRequested = true;
    		final Intent playIntent = new Intent("seven.portugal.music.sh.audio.action.START", null, this, AudioService.class);
    		playIntent.putExtra("seven.portugal.music.sh.extra.PLAYER_TYPE", 0);
       		bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start, and onStop unregisters it and
		// clears the field. The null checks keep a repeated onStart from registering it twice.
		if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("seven.portugal.music.sh.broadcast.STATE_CHANGED");
    		filter.addAction("seven.portugal.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("seven.portugal.music.sh.broadcast.POSITION_CHANGED");
    		filter.addAction("seven.portugal.music.sh.broadcast.TRACK_CHANGED");
    		filter.addAction("seven.portugal.music.sh.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Audio45423$AudioServiceReceiver(this); 
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, filter);
    		}
		}
		if (setRingtoneReceiver == null) {
    		final IntentFilter filter = new IntentFilter("seven.portugal.music.sh.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("seven.portugal.music.sh.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new Audio45423$SetRingtoneReceiver(this); 
    		if (setRingtoneReceiver != null) {
    			registerReceiver(setRingtoneReceiver, filter);
    		}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new Audio45423$PlaylistManagerReceiver(this); 
    		if (playlistReceiver != null) {
    			registerReceiver(playlistReceiver, filter);
    		}
		}
    	// The seek bar is refreshed at once. With no service yet, the bar is disabled until
    	// playback state arrives.
    	updateSeekBar();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	// For a managed playlist, the manager's status decides the refresh: after an expansion the
    	// playlist is expanded again, and after a save it is reloaded from the file, accepting a
    	// copy up to a day old.
    	if (playlistExpandable) {
    		ActivityTracker.restartSession();
    		PlaylistManagerStatus status = Audio45423_PlaylistManager.getStatus(this);
    		if (status == PlaylistManagerStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistManagerStatus.SAVED) {
    			startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }

    @Override
    protected void onPause() {
    	ActivityTracker.pauseSession();
    	ActivityTracker.onActivityPaused(this);
    	super.onPause();
		// Stores the scroll position and play state so refreshList can restore them later.
		savePlaylistState();
    	retainingConfig = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is saved only while the dialog is showing and its scroll view exists.
    	// onCreate reads it back with a default of 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressVisible);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Applied in onResume and then cleared, so the saved scroll state is used once.
    	listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}
    	ActivityTracker.onActivityResumed(this);
    }

    @Override
    protected void onDestroy() {
    	ActivityTracker.onActivityDestroyed(this);
    	super.onDestroy();
    	
        // Cancels any running track-info lookup so it does not report back to a destroyed
        // activity.
        if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
    	}
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// A managed playlist is saved on stop unless a save is already pending with the manager.
    	if (playlistExpandable && !Audio45423_PlaylistManager.isSavePending(this)) {
    		savePlaylist();
    	}
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	// Unbinds even when only a request was made, since bindService registers the connection
    	// immediately.
    	if (serviceBound || serviceBindRequested) {
        	unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
        }
    	if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
    	}
    	if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
    	}
    	if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
    	}
    	// The view references are dropped so the next start looks them up again. The spinner is
    	// hidden because the menu may be rebuilt.
    	trackTitleView = null;
    	seekBar = null;
		hideProgress();
   		ActivityTracker.stopSession();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case 0 : {
    		// About dialog.
    		String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
    		// The dialog and its inflated content are built with a themed context, so both use the
    		// AboutDialog style.
    		ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.AboutDialog);
    		View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);
    		TextView appVersionView = (TextView)aboutView.findViewById(R.id.app_version);
    		if (appVersionView != null) {
    			appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
    		}
    		TextView developerView = (TextView)aboutView.findViewById(R.id.app_developer);
    		if (developerView != null) {
    			developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Apps</b>")));
    			developerView.setVisibility(View.VISIBLE);
    		}
    		TextView buildVersionView = (TextView)aboutView.findViewById(R.id.build_version);
    		if (buildVersionView != null) {
    			buildVersionView.setText(getString(R.string.about_dialog_build_version, "4.0.11/313"));
    		}
    		TextView copyrightView = (TextView)aboutView.findViewById(R.id.copyright);
    		if (copyrightView != null) {
    			copyrightView.setText(getString(R.string.about_dialog_copyright, "2014"));
    		}
    		View separatorView = aboutView.findViewById(R.id.about_separator);
    		if (separatorView != null) {
    			separatorView.setVisibility(View.VISIBLE);
    		}
    		View aboutAndromoView = aboutView.findViewById(R.id.about_andromo);
    		if (aboutAndromoView != null) {
    			aboutAndromoView.setVisibility(View.GONE);
    		}
    		View andromoLogoView = aboutView.findViewById(R.id.andromo_logo);
    		if (andromoLogoView != null) {
    			andromoLogoView.setVisibility(View.GONE);
    		}
    		View andromoBannerView = aboutView.findViewById(R.id.andromo_banner);
    		if (andromoBannerView != null) {
    			andromoBannerView.setVisibility(View.GONE);
    		}
    		TextView customTextView = (TextView)aboutView.findViewById(R.id.custom_text);
    		if (customTextView != null) {
    			customTextView.setVisibility(View.GONE);
    		}
    		Analytics.initialize();
    		View analyticsNoticeView = aboutView.findViewById(R.id.analytics_notice);
    		if (analyticsNoticeView != null) {
    			analyticsNoticeView.setVisibility(View.GONE);
    		}
    		dialog = new AlertDialog.Builder(themedContext)
    			.setTitle(title)
    			.setView(aboutView)
    			.setPositiveButton(android.R.string.ok, null)
    			.setIcon(R.drawable.ic_launcher_icon)
    			.create();
    		break;
    	}
    	case 2 :
    		// Track info dialog.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this))
    			.setOnCancelListener(new TrackInfoCancelListener(this))
    			.create();
    		break;
    	// Showing this dialog is what starts the lookup, because onPrepareDialog launches the task
    	// for pendingItem.
    	case 3 : {
    		// Getting track info dialog.
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
    		break;
    	}
    	default :
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case 2 :
    		// For each field, the heading, divider and text are shown only when the value is
    		// non-empty and hidden otherwise. A missing title shows the no-title text instead.
    		if (showingTrackInfo && trackInfoView != null) {
	    		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (textView != null) {
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    			textView.setText(trackInfoTitle);
	    			} else {
		    			textView.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLineView = trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    			if (artistHeadingView != null) {
	    				artistHeadingView.setVisibility(View.VISIBLE);
	    			}
	    			if (artistLineView != null) {
	    				artistLineView.setVisibility(View.VISIBLE);
	    			}
	    			if (artistView != null) {
	    				artistView.setText(trackInfoArtist);
	    				artistView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (artistHeadingView != null) {
	    				artistHeadingView.setVisibility(View.GONE);
	    			}
	    			if (artistLineView != null) {
	    				artistLineView.setVisibility(View.GONE);
	    			}
	    			if (artistView != null) {
	    				artistView.setVisibility(View.GONE);
	    			}
	    		}
	    		View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
	    		View albumLineView = trackInfoView.findViewById(R.id.album_line);
	    		TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    			if (albumHeadingView != null) {
	    				albumHeadingView.setVisibility(View.VISIBLE);
	    			}
	    			if (albumLineView != null) {
	    				albumLineView.setVisibility(View.VISIBLE);
	    			}
	    			if (albumView != null) {
	    				albumView.setText(trackInfoAlbum);
	    				albumView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (albumHeadingView != null) {
	    				albumHeadingView.setVisibility(View.GONE);
	    			}
	    			if (albumLineView != null) {
	    				albumLineView.setVisibility(View.GONE);
	    			}
	    			if (albumView != null) {
	    				albumView.setVisibility(View.GONE);
	    			}
	    		}
	    		View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
	    		View yearLineView = trackInfoView.findViewById(R.id.year_line);
	    		TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
	    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    			if (yearHeadingView != null) {
	    				yearHeadingView.setVisibility(View.VISIBLE);
	    			}
	    			if (yearLineView != null) {
	    				yearLineView.setVisibility(View.VISIBLE);
	    			}
	    			if (yearView != null) {
	    				yearView.setText(trackInfoYear);
	    				yearView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (yearHeadingView != null) {
	    				yearHeadingView.setVisibility(View.GONE);
	    			}
	    			if (yearLineView != null) {
	    				yearLineView.setVisibility(View.GONE);
	    			}
	    			if (yearView != null) {
	    				yearView.setVisibility(View.GONE);
	    			}
	    		}
	    		View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    			if (shoutcastHeadingView != null) {
	    				shoutcastHeadingView.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastLineView != null) {
	    				shoutcastLineView.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastView != null) {
	    				shoutcastView.setText(trackInfoShoutcast);
	    				shoutcastView.setVisibility(View.VISIBLE);
	    			}
	    		} else {
	    			if (shoutcastHeadingView != null) {
	    				shoutcastHeadingView.setVisibility(View.GONE);
	    			}
	    			if (shoutcastLineView != null) {
	    				shoutcastLineView.setVisibility(View.GONE);
	    			}
	    			if (shoutcastView != null) {
	    				shoutcastView.setVisibility(View.GONE);
	    			}
	    		}
	    		View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
	    		TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    			if (descriptionHeadingView != null) {
	    				descriptionHeadingView.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionLineView != null) {
	    				descriptionLineView.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionView != null) {
    					descriptionView.setText(trackInfoDescription);
	    				descriptionView.setVisibility(View.VISIBLE);
	    				
	 		    		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    		if (scrollView != null) {
			    			// Restore the scroll position once the view has been laid out.
			    			scrollView.post(new ScrollPositionRestorer(this, scrollView));
			    		}
	    			}
	    		} else {
	    			if (descriptionHeadingView != null) {
	    				descriptionHeadingView.setVisibility(View.GONE);
	    			}
	    			if (descriptionLineView != null) {
	    				descriptionLineView.setVisibility(View.GONE);
	    			}
	    			if (descriptionView != null) {
	    				descriptionView.setVisibility(View.GONE);
	    			}
	    		}
    		}
    		break;
   		case 3 : {
   			// Picks the metadata task by source: live streams by URI, asset items through a file
   			// descriptor, and other local items by URI. Each task is kept in loadTask so onDestroy
   			// can cancel it. With no pending item, a notice is posted instead.
   			final AudioItem item = pendingItem;
    		if (item != null) {
    			if (item.getSourceType().isLiveStream()) {
    				// Streaming.
    				pendingItem = item;
    				StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);
    				StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
    				loadTask = task;
    				task.execute(item.getUri());
    			} else {
    				// Local.
					pendingItem = item;
					LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						loadTask = task;
						try {
							AssetFileDescriptor afd;
							String filename = item.getUri();
							String prefix = playlist.getFolder();
							// Example: folder audio and URI a.mp3 give audio/a.mp3. A null or
							// empty folder leaves the URI as it is.
							if (prefix != null && !"".equals(prefix)) {
								filename = prefix + "/" + filename;
							}
							afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is dropped and an error
							// notice is posted to run after onPrepareDialog returns.
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
	    					if (handler != null) {
	    						handler.post(new TrackInfoErrorNotifier(this, item));
	    					}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						loadTask = task;
						task.execute(item.getUri());
					}
    			}
    		} else if (handler != null) {
    			handler.post(new NoTrackInfoNotifier(this));
    		}
    		break;
   		}
    	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
      	final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      	// The menu item id carries the list position and the group id carries the action, and
      	// onContextItemSelected reads both back. Entries appear only for a valid playlist index.
      	final int position = info.position + groupOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
        	final AudioItem audioItem = playlist.getItem(position);
        	if (audioItem != null) {
        		menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only when the playlist has an item at that position.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneEnabled) {
		    	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled) {
		    	menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled) {
		    	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareEnabled) {
        		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        	}
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
          	// The list position plus groupOffset gives the playlist index. Handled groups return
          	// true, and unknown groups go to the superclass.
          	final int position = groupOffset + itemId;
        	switch (item.getGroupId()) {
        	case 1 : // Set as ringtone
        		if (ringtoneEnabled) {
            		setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            	}
        		break;
        	case 2 : // Set as notification sound
        		if (notificationEnabled) {
            		setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            	}
        		break;
        	case 3 : // Set as alarm sound
        		if (alarmEnabled) {
            		setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            	}
        		break;
        	case 4 : { // Share
        		if (shareEnabled) {
		            Intent shareIntent = null;
		            if (playlist != null) {
		            	final AudioItem audioItem = playlist.getItem(position);
		            	if (audioItem != null) {
		                    String text = buildNowPlayingText(audioItem);
		                    if (text.length() == 0) {
		                    	text = getString(R.string.listening_to, ActionBarUtils.getAppName(this, actionBarTheme));
		                    }
		                    shareIntent = new Intent(android.content.Intent.ACTION_SEND); 
		                    shareIntent.setType("text/plain");
		                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		            	} else {
		            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	}
		            } else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
		            if (shareIntent != null) {
			            startActivity(shareIntent);
		            }
        		}
	            break;
        		}
        	case 6 : // Track info
    			if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.getSourceType().isLiveStream();
						// Showing dialog 3 makes onPrepareDialog start the lookup for this item.
						pendingItem = selectedItem;
						showDialog(3);
					}
    			}
        		break;
        	case 11 : // Download and play
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSourceType().isLiveStream()) {
        				// Downloads go straight to the bound cache service when it is available,
        				// and otherwise through a DOWNLOAD intent. Group 11 passes true where
        				// group 12 passes false, in both the direct call and the AUTOPLAY extra.
        				if (cacheService != null) {
        					cacheService.downloadFile(audioItem.getUri(), false, true);
        				} else {
							Intent intent = new Intent("seven.portugal.music.sh.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("seven.portugal.music.sh.extra.AUTOPLAY", true);
							startService(intent);
        				}
        			}
        		}
        		break;
        	case 12 : // Download
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSourceType().isLiveStream()) {
        				if (cacheService != null) {
        					cacheService.downloadFile(audioItem.getUri(), false, false);
        				} else {
							Intent intent = new Intent("seven.portugal.music.sh.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("seven.portugal.music.sh.extra.AUTOPLAY", false);
							startService(intent);
        				}
        			}
        		}
        		break;
        	case 13 : // Cancel download
        		if (playlist != null && cacheService != null) {
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null) {
        				cacheService.cancelDownload(audioItem.getUri());
        			}
        		}
        		break;
        	case 14 : // Play track
        		playTrack(position);
        		break;
        	case 15 : // Select track
        		playTrack(position);
        		break;
        	case 16 : // Pause
    	    	// Pause and stop act only when the service is on this playlist and the chosen row
    	    	// is its current track.
    	    	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    	    	audioService.syncState();
    	    		audioService.setRestartPending(false);
    	    		startService(new Intent(audioService.getPauseAction(), null, Audio45423.this, audioService.getClass()));
    	    	}
        		break;
        	case 17 : // Stop
    	    	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    	    	audioService.syncState();
    	    		audioService.setRestartPending(false);
    	    		startService(new Intent(audioService.getStopAction(), null, Audio45423.this, audioService.getClass()));
    	    	}
        		break;
        	case 18 : { // Start from beginning
    	    	if (audioService != null && playlist != null) {
        	    	// For the current track, the service seeks to 0 and the cache's saved position
        	    	// is reset. For any other track only the saved position is reset, which needs
        	    	// the cache service. The list is redrawn only if something changed.
        	    	boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        	    	boolean didSomething = false;
        			if (isCurrent) {
            	    	audioService.syncState();
        	    		audioService.setRestartPending(false);
        	    		audioService.seekTo(0);
        				if (cacheService != null) {
	            			cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
        				}
        				didSomething = true;
        	    	} else if (cacheService != null) {
           				cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
        				didSomething = true;
        			}
        			if (didSomething) {
			       		BaseAdapter adpt = (BaseAdapter)getListAdapter();
						if (adpt != null) {
							adpt.notifyDataSetChanged();
						}
        			}
    	    	}
    	    	}
        		break;
        	case 19 : // Delete cached file
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null) {
        				// The cached copy is deleted directly when the cache service is bound, and
        				// otherwise through a DELETE intent.
        				if (cacheService != null) {
        					cacheService.deleteCachedFile(audioItem.getUri());
        				} else {
							Intent intent = new Intent("seven.portugal.music.sh.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", audioItem.getUri());
							startService(intent);
        				}
        			}
        		}
        		break;
        	default :
        		return super.onContextItemSelected(item);
        	}
     		return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
       	ActivityTracker.trackBackPressed(this);
        super.onBackPressed();
   }
   
    @Override
    public Object onRetainNonConfigurationInstance() {
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    // LIST UPDATES
    
	void refreshList(ListView listView) {
		// Creates the adapter on the first call and otherwise gives it the new playlist. It then
		// restores the scroll position saved by savePlaylistState, which defaults to the top of
		// the list.
		if (listView != null) {
    		if (getListAdapter() == null) {
        		setListAdapter(new AudioListAdapter(Audio45423.this, playlist));
    		} else {
    			AudioListAdapter adpt = (AudioListAdapter)getListAdapter();
    			if (adpt != null) {
    				adpt.setPlaylist(playlist);
    			}
    		}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// On the first refresh after a fresh create, playback restarts at track 0 if the
			// service has a restart pending, or if it was resumed while holding another playlist.
			if (needsListRefresh && playlist != null && audioService != null) {
				boolean serviceNeedsRestart = false;
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isRestartPending()) {
					serviceNeedsRestart = true;
				} else if (audioService.wasResumed() && !serviceHasPlaylist) {
					serviceNeedsRestart = true;
				}
				if (serviceNeedsRestart) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
    }

	private void savePlaylistState() {
		// Saves the first visible row and its pixel offset, so refreshList can restore the exact
		// scroll. Example: if row 7 is first and scrolled 40 pixels up, its getTop is -40, so 7
		// and -40 are stored. With no rows, the offset is 0.
		int index = getListView().getFirstVisiblePosition();
    	View v = getListView().getChildAt(0);
    	int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative index is ignored.
		int trackIndex = groupOffset + position;
    	if (trackIndex >= 0) {
           	playTrack(trackIndex);
    	}
       	super.onListItemClick(l, v, position, id);
    }
    
    // UI INTERACTION
    
    private Intent createShareIntent() {
		String text = "";
       	// Prefers the service's prepared track: its now-playing text unless that is the no-track
       	// string, plus the URI when the item allows sharing. Otherwise the playlist's current item
       	// is used.
       	if (audioService != null && audioService.hasPreparedTrack()) {
       		String trackTitle = audioService.getNowPlayingText();
       		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
    			text = getString(R.string.listening_to, trackTitle);
       		}
       		AudioItem audioItem = audioService.getCurrentItem();
       		if (audioItem != null) {
   				if (audioItem.shouldShareUri()) {
   					if (text.length() > 0) {
   						text += " ";
   					}
					text += audioItem.getUri();
   				}
       		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		AudioItem audioItem = playlist.getCurrentItem();
            text = buildNowPlayingText(audioItem);
       	}
    	if (text.length() == 0) {
    		// Nothing is playing; share the app name instead.
    		String appName = ActionBarUtils.getAppName(this, actionBarTheme);
			text = getString(R.string.listening_to, appName);
    	}
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return shareIntent;
    }    

    /**
     * Puts the spinner on the refresh item if it exists. Otherwise the request is kept in
     * progressVisible for onCreateOptionsMenu.
     */
    private void showProgress() {
    	if (refreshMenuItem != null) {
     		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressVisible = false;
    	} else {
    		progressVisible = true;
    	}
    }

    /**
     * Always clears the pending request, so a later menu creation does not show the spinner.
     */
    final void hideProgress() {
    	if (refreshMenuItem != null) {
     		refreshMenuItem.setActionView(null);
    	}
		progressVisible = false;
    }
    
    // RINGTONE MANAGEMENT

	private void setAsRingtone(int position, int ringtoneType) {
    	// The checks run in order: external storage must be mounted, a playlist and a valid item
    	// must exist, and the item must not be a live stream. For the ringtone type, a phone radio
    	// is also needed. The item, its folder and the type then go to SetRingtoneService, and
    	// each failure shows a toast naming the type.
    	String ringtoneTypeName = getTypeLabel(ringtoneType);
    	String state = Environment.getExternalStorageState();
    	boolean canStoreFile = Environment.MEDIA_MOUNTED.equals(state);
		if (canStoreFile) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				}
		    	if (trackItem != null) {
					if (trackItem.getSourceType().isLiveStream()) {
			           	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					} else {
						// Check the type of connection; don't allow setting a ringtone without phone service.
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean onPhoneConnection = true;
						// Without a TelephonyManager, the device is treated as having phone
						// service.
						if (manager != null) {
							onPhoneConnection = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}
						// Only the ringtone type needs phone service. Notification and alarm
						// sounds can be set without it.
						if (!onPhoneConnection && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			           		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("seven.portugal.music.sh.SetRingtoneService.AUDIO_ITEM", trackItem);
							ringtoneIntent.putExtra("seven.portugal.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				            ringtoneIntent.putExtra("seven.portugal.music.sh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				            startService(ringtoneIntent);
						}
					}
		    	} else {
		       		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
			} else {
	       		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
           	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
    	}
    }
    
    // CALLBACKS
    
    @Override
    public void onClick(View v) {
 		if (v != null) {
			int id = v.getId();
			// Play gives the service this playlist and starts at the playlist's current index, or
			// 0 when there is no playlist.
			if (id == R.id.play) {
				 if (audioService != null) {
			         // Stop the player and sync its playlist to ours.
		    	     audioService.setPlaylist(playlist);
	            	 audioService.syncState();
		    	     final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio45423.this, audioService.getClass());
		    	     int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
		    	     playIntent.putExtra("seven.portugal.music.sh.extra.TRACK_INDEX", trackIndex);
		    	     playIntent.putExtra("seven.portugal.music.sh.extra.PLAYER_TYPE", 0);
		    	     startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
			        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio45423.this, audioService.getClass());
			        startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
			        final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio45423.this, audioService.getClass());
			        startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, previous and next go to the service.
				// Otherwise only the current track in the list moves, and the list is redrawn.
				if (isPlayingPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio45423.this, audioService.getClass());
					startService(prevIntent);
				} else {
		    		if (playlist != null) {
		    			playlist.moveToPrevious();
    		        	BaseAdapter adpt = (BaseAdapter)getListAdapter();
    					if (adpt != null) {
    						adpt.notifyDataSetChanged();
    					}
		    		} else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio45423.this, audioService.getClass());
					startService(nextIntent);
				} else {
		    		if (playlist != null) {
		    			playlist.moveToNext(TrackChangeReason.MANUAL);
    		        	BaseAdapter adpt = (BaseAdapter)getListAdapter();
    					if (adpt != null) {
    						adpt.notifyDataSetChanged();
    					}
		    		} else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
				}
			} else if (id == R.id.indicator_shuffle_box) {
					// Shuffle switches between its two modes and shows a fixed message.
					PlaylistMode shuffleMode = getShuffleMode();
					if (shuffleMode == PlaylistMode.SEQUENTIAL) {
						setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
					} else {
						setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
					}
			} else if (id == R.id.indicator_repeat_box) {
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default :
						break;
					}
			}
		}
	}
}
