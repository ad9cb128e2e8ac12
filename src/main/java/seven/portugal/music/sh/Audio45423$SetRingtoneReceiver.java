/*
 * Receives the set-ringtone service's completion and error broadcasts for the activity, which
 * registers it in onStart and unregisters it in onStop. It checks the broadcast action but changes
 * nothing in the activity.
 */
package seven.portugal.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the set-ringtone service.
 */

public class Audio45423$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio45423 activity;
	
	public Audio45423$SetRingtoneReceiver(Audio45423 mainActivity) {
		super();
		activity = mainActivity;
	}

	@Override
	public void onReceive(Context serviceContext, Intent intent) {
		String action = intent.getAction();
		// Neither broadcast requires any action here.
	    if (!"seven.portugal.music.sh.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	"seven.portugal.music.sh.SetRingtoneService.ERROR".equals(action);
	    }
	}
}
