package seven.portugal.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the audio cache service.
 */

public class Audio45423$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio45423 activity;

	/**
	 * Performs no work for any broadcast.
	 */
	@Override
	public void onReceive(Context serviceContext, Intent intent) {
	}
}
