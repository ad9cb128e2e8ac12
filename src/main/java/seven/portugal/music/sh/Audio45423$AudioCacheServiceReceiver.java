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
	 * Reads the activity reference but performs no work for any broadcast.
	 */
	@Override
	public void onReceive(Context serviceContext, Intent intent) {
		Audio45423 thisApp = activity;
	}
}
