/*
 * Turns audio service broadcasts into updates of the owning activity's player controls, and acts
 * only while the service is playing that activity's playlist. State broadcasts switch the play and
 * pause buttons, start or stop the position updater, reset the seek bar, and then redraw the list.
 * Position broadcasts move the seek bar and the elapsed time. Now-playing text and error
 * broadcasts set the title line. It reads and writes the activity's package-visible fields
 * directly. It is registered without a handler, so it runs on the main thread like the activity.
 */
package seven.portugal.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the audio service and updates the player controls.
 */

public class Audio45423$AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio45423 activity;

	/**
	 * Keeps the activity it updates. The activity creates and registers this receiver in onStart
	 * and unregisters it in onStop.
	 */
	public Audio45423$AudioServiceReceiver(Audio45423 mainActivity) {
		super();
		activity = mainActivity;
	}
	
	@Override
	public void onReceive(Context serviceContext, Intent intent) {
	    String action = intent.getAction();
	    // Only react while the service is playing this activity's playlist.
	    if (activity.isPlayingPlaylist()) {
	    	if ("seven.portugal.music.sh.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateValue = intent.getStringExtra("seven.portugal.music.sh.extra.STATE");
	    		intent.getIntExtra("seven.portugal.music.sh.extra.PLAYER_TYPE", 0);
	    		// valueOf throws IllegalArgumentException when the state extra names no PlayState
	    		// constant, and NullPointerException when the extra is missing.
	    		switch (PlayState.valueOf(stateValue)) {
	    		case Preparing :
	    			if (activity.audioService != null) {
	    				activity.setTrackTitle(activity.audioService.getNowPlayingText());
	    			}
	    			// Preparing counts as playing, so the pause button shows while the track
	    			// loads. The elapsed time stops ticking and restarts from 0:00.
	    			activity.updatePlayPauseButtons(true);
	       	    	activity.stopPositionUpdates();
	       	    	// Reset seek bar and current time.
	       	    	if (activity.seekBar != null) {
	       	    		activity.seekBar.setProgress(0);
	       	    	}
	       	    	activity.setCurrentTime("0:00");
	    			break;
	    		case Stopped :
	       	    	// A stop zeroes the progress and shows the play button.
	       	    	activity.resetProgress();
	       	    	activity.updatePlayPauseButtons(false);
		        	activity.stopPositionUpdates();
		        	// The title is blanked only when it is not already the no-track message, so
		        	// that message stays visible after a stop.
		        	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
			        	activity.setTrackTitle("");
		        	}
					break;
	    		case Playing :
	    			// updateSeekBar reloads the duration and position from the service and
	    			// schedules its own one-second refresh, so the position updater used for
	    			// pausing is stopped.
	    			activity.updateSeekBar();
	    	    	activity.updatePlayPauseButtons(true);
	    	    	activity.stopPositionUpdates();
	    			break;
	    		case Paused :
	       	    	// Make buttons and seek bar position reflect the paused state. 
	    	    	activity.updatePlayPauseButtons(false);
	    	    	// Paused is the only state that starts the position updater. Every other state
	    	    	// stops it.
	    	    	activity.startPositionUpdates();
	    			break;
	    		default :
	    			break;
	    		}
				// Redraw the list after every state change so the adapter can show the new play
				// state on its rows.
				BaseAdapter adpt = (BaseAdapter)activity.getListAdapter();
				if (adpt != null) {
					adpt.notifyDataSetChanged();
				}
	    	} else if ("seven.portugal.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
		        if (activity.seekBar != null) {
		        	// The position uses the same units as the seek bar maximum, which
		        	// updateSeekBar takes from the service's duration. TimeFormatter turns it into
		        	// the elapsed-time text.
		        	final int position = intent.getIntExtra("seven.portugal.music.sh.extra.SEEK_POSITION", 0);
			    	activity.seekBar.setProgress(position);
			    	activity.setCurrentTime(TimeFormatter.format(position));
		        }
	    	} else if ("seven.portugal.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    	   	    String trackTitle = intent.getStringExtra("seven.portugal.music.sh.extra.NOW_PLAYING_TEXT");
			    // Empty or missing text falls back to the no-track string. Otherwise, while the
			    // service is stopped and the title is not already that string, the title is
			    // blanked, which matches the Stopped case above.
			    if (trackTitle == null || trackTitle.length() == 0) {
				    trackTitle = activity.getString(R.string.no_track);
			    } else if (activity.audioService != null && activity.audioService.getPlayState() == PlayState.Stopped
			    		&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
		    	    trackTitle = "";
			    }
    	   	    activity.setTrackTitle(trackTitle);
	    	} else if ("seven.portugal.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
	    		// Nothing to update.
	    	} else if ("seven.portugal.music.sh.broadcast.ERROR".equals(action)) {
			    String errorText = intent.getStringExtra("seven.portugal.music.sh.extra.ERROR_MESSAGE");
			    if (errorText != null) {
					activity.setTrackTitle(errorText);
			    }
	    	}
	    }
	}
}
