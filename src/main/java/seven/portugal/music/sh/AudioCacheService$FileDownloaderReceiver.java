package seven.portugal.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* class: downloadFile receiver
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String inAction = intent.getAction();
		String inFile;
		String inPath;
		
		if ("seven.portugal.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(inAction)) {
			inFile = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
			// Locations that are no longer tracked are ignored, for example after removal from the
			// cache.
			if (inFile != null && inFile.length() > 0 && service.cache.isTracked(inFile)) {
				inPath = intent.getStringExtra("seven.portugal.music.sh.extra.TO_PATH");
				service.cache.setStatus(inFile, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(inFile, inPath);
			}
			
		} 
		// A separate if instead of else-if. It still matches at most one branch, because the
		// actions differ.
		if ("seven.portugal.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(inAction)) {
			inFile = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
			if (inFile != null && inFile.length() > 0 && service.cache.isTracked(inFile)) {
				inPath = intent.getStringExtra("seven.portugal.music.sh.extra.TO_PATH");
				// Availability is set before the status change, so a listener reacting to
				// DOWNLOADED already sees the file as available.
				service.cache.setAvailable(inFile, true);
				service.cache.setStatus(inFile, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("seven.portugal.music.sh.extra.AUTOPLAY", false);
				service.broadcastDownloaded(inFile, inPath, autoplay);
			}
			
		} else if ("seven.portugal.music.sh.FileDownloader.broadcast.CANCELLED".equals(inAction)) {
			inFile = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
			if (inFile != null && inFile.length() > 0 && service.cache.isTracked(inFile)) {
				service.cache.setStatus(inFile, CacheStatus.CANCELLED);
			}			
		} else if ("seven.portugal.music.sh.FileDownloader.broadcast.ERROR".equals(inAction)) {
			inFile = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
			if (inFile != null && inFile.length() > 0 && service.cache.isTracked(inFile)) {
				service.cache.setStatus(inFile, CacheStatus.ERROR);

				// A non-empty ERROR_MESSAGE goes out as a file error. Otherwise a generic error
				// with an empty FILE is sent.
				inPath = intent.getStringExtra("seven.portugal.music.sh.extra.ERROR_MESSAGE");
				if (inPath != null && inPath.length() > 0) {
					service.broadcastFileError(inPath);
				} else {
					service.broadcastError();
				}
			}
		} 
	}
}
