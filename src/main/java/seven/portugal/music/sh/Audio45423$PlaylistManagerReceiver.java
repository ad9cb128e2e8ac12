/*
 * Handles results from the playlist manager service for the activity. A loaded or expanded
 * playlist is taken from the manager's static slot and given the repeat and shuffle modes stored
 * in preferences. It is then applied to the audio service and redrawn in the list. It replaces the
 * service's playlist only when the service had none or was playing the same playlist. A failed
 * load starts an expansion. An expansion result or an expansion error hides the progress spinner.
 */
package seven.portugal.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager.
 */

public class Audio45423$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio45423 activity;
	
	public Audio45423$PlaylistManagerReceiver(Audio45423 mainActivity) {
		super();
		activity = mainActivity;
	}

	@Override
	public void onReceive(Context serviceContext, Intent intent) {
		String action = intent.getAction();
	    if ("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    	// This is computed before activity.playlist is replaced below, so the comparison uses
	    	// the playlist the activity held until now.
	    	final boolean loadedIsCurrent = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
    		// The modes stored in preferences override whatever the stored playlist carries.
    		final RepeatMode repeatMode = activity.getRepeatMode();
    		final PlaylistMode shuffleMode = activity.getShuffleMode();
	    	// Reads the playlist held in the manager's static slot. If it is null, nothing below
	    	// runs and the broadcast has no effect.
	    	final Playlist serializedPlaylist = Audio45423_PlaylistManager.getPlaylist();
	        if (serializedPlaylist != null) {
        		activity.playlist = serializedPlaylist;
        		activity.playlist.setRepeatMode(repeatMode);
        		activity.playlist.setPlaylistMode(shuffleMode);
        		// applyLoadedPlaylist can carry the service's current track index and play state
        		// into the new playlist before the list is redrawn.
        		activity.applyLoadedPlaylist(activity.playlist);
        		
	    		activity.refreshList(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
	    		// Save the loaded playlist.
	    		activity.savePlaylist();
	    		
	    		// The service is repointed only when it was idle or on this same playlist, so a
	    		// different playlist that is playing keeps playing.
	    		if (loadedIsCurrent) {
		    		activity.audioService.setPlaylist(activity.playlist);
		    		activity.audioService.syncState();
	    		}
				
				// Update seek bar, including duration and title.
				activity.updateSeekBar();
		        // A paused track of this playlist gets the position updater restarted, as the
		        // Paused state broadcast would do.
		        if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlayState() == PlayState.Paused) {
					activity.startPositionUpdates();
		        }
	        }
	    } else if ("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
   			// No stored playlist could be used, so the manager's EXPAND action is started, and
   			// expandPlaylist also shows the progress spinner.
   			activity.expandPlaylist();
	    } else if ("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    	// These are the same steps as for PLAYLIST_LOADED, except that no save is requested,
	    	// because expandPlaylist already asks the manager to save after expanding, and the
	    	// position updater is not restarted.
	    	final boolean expandedIsCurrent = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
   		    final RepeatMode repeatMode = activity.getRepeatMode();
    		final PlaylistMode shuffleMode = activity.getShuffleMode();
	    	final Playlist serializedPlaylist = Audio45423_PlaylistManager.getPlaylist();
	        if (serializedPlaylist != null) {
        		activity.playlist = serializedPlaylist;
        		activity.playlist.setRepeatMode(repeatMode);
        		activity.playlist.setPlaylistMode(shuffleMode);
        		activity.applyLoadedPlaylist(activity.playlist);
        		
	    		activity.refreshList(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
	    		
	    		if (expandedIsCurrent) {
		    		activity.audioService.setPlaylist(activity.playlist);
		    		activity.audioService.syncState();
	    		}
	        }
	        // The spinner is hidden even when the slot held no playlist, so the spinner started by
	        // expandPlaylist does not stay on.
	        activity.hideProgress();
		} else if ("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing.
	    } else if ("seven.portugal.music.sh.Audio45423.PlaylistManager.broadcast.ERROR".equals(action)) {
	    	final String statusValue = intent.getStringExtra("seven.portugal.music.sh.PlaylistManager.extra.STATUS");
	    	if (statusValue != null) {
	    		// valueOf throws if the status string names no constant. Only an expansion error
	    		// needs handling here, to clear the spinner.
	    		PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusValue);
	    		switch (status) {
	    		case ERROR_EXPANDING :
	    			activity.hideProgress();
	    			break;
	    		default :
	    			break;
	    		}
	    	}
		}
	}
}
