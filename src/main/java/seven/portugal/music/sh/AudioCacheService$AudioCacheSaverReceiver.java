package seven.portugal.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* class: cache saver receiver
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String inAction = intent.getAction();
		
		// SAVED, CANCELLED and ERROR all release the saving state and then start any pending load.
		// This means a requested switch is never held back by a failed save.
		if ("seven.portugal.music.sh.AudioCacheSaver.broadcast.SAVED".equals(inAction)) {
			String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			if (inFilename != null && inFilename.equals(service.savingFile)) {
				service.broadcastSaved(inFilename);
				// we saved the file to disk
				service.saving = false;
				// Cleared before loadCache, which only checks loadingFile, so a new save can start
				// independently.
				service.savingFile = "";
				// time to load pending file
				if (service.pendingFile != null &&
						service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
			
		} else if ("seven.portugal.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(inAction)) {
			String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			
			if (inFilename != null && inFilename.equals(service.savingFile)) {
				service.broadcastCancelled(inFilename);
				service.saving = false;
				service.savingFile = "";
				// time to load pending file
				if (service.pendingFile != null &&
						service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
			
		} else if ("seven.portugal.music.sh.AudioCacheSaver.broadcast.ERROR".equals(inAction)) {
			String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			if (inFilename != null && inFilename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				// time to load pending file
				if (service.pendingFile != null &&
						service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} 
	}
}
