package seven.portugal.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* class: cache loader receiver
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String inAction = intent.getAction();

		if ("seven.portugal.music.sh.AudioCacheLoader.broadcast.LOADED".equals(inAction)) {
			String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			// Results whose filename does not match the current load are ignored. This drops stale
			// broadcasts from superseded loads.
			if (inFilename != null && inFilename.equals(service.loadingFile)) {
				// we loaded 
				service.loadedFile = inFilename;
				// take the loaded map
				service.cache = intent.getParcelableExtra("seven.portugal.music.sh.extra.AUDIO_CACHE");	
				if (inFilename.equals(service.pendingFile))
					service.pendingFile = "";
				// data is available. subscribe to cache changes
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(inFilename);
				// The loading state is cleared only after LOADED is broadcast.
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("seven.portugal.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(inAction)) {
			String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			
			if (inFilename != null && inFilename.equals(service.loadingFile)) {
				service.broadcastCancelled(inFilename);
				service.loading = false;
				service.loadingFile = "";
			}			
		} else if ("seven.portugal.music.sh.AudioCacheLoader.broadcast.ERROR".equals(inAction)) {
			String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			if (inFilename != null && inFilename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}			
		} 
	}
}
