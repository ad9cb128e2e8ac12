package seven.portugal.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of Audio45423 to AudioService. On connecting it sets the activity's audioService and
 * serviceBound and brings the screen up to date with the service; on losing the service it clears
 * them.
 */
public class PlayerServiceConnection implements ServiceConnection {

	private final Audio45423 activity;

	public PlayerServiceConnection(Audio45423 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		final AudioService service = (AudioService)((LocalBinder)binder).getService();
		activity.audioService = service;
		activity.serviceBound = true;
		if (activity.playlist != null) {
			// The playlist came before the service. refreshList runs first, while the service
			// may still lack the playlist, so its first-refresh restart check sees the service
			// as it was. Then the playlist is handed over as the playlist receiver would have.
			activity.refreshList(activity.getListView());
			activity.applyLoadedPlaylist(activity.playlist);
			((AudioListAdapter)activity.getListAdapter()).notifyDataSetChanged();
		}
		activity.updateSeekBar();
		activity.updatePlayPauseButtons(service.isPlaying());
		if (activity.isPlayingPlaylist() && service.getPlayState() == PlayState.Paused) {
			activity.startPositionUpdates();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
