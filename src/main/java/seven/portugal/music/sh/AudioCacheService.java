/*
 * Tracks audio files fetched from remote locations. Per-location state is kept in a CacheBackend
 * map, and the service starts helper services for downloading files and for saving or loading that
 * map. It listens to their result broadcasts through three receivers registered in onCreate and
 * re-announces the results under its own AudioCache actions. Saving and loading share state:
 * requestLoad saves the loaded map first and parks the new name in pendingFile, which the saver
 * receiver loads once that save ends. onDestroy unregisters the receivers, saves loadedFile and
 * drops the map.
 */
package seven.portugal.music.sh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheBackend method forwards to the cache field and returns an empty or false default
 * while it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service
	implements CacheBackend
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Replaced wholesale by the map carried in a LOADED broadcast and set to null in onDestroy, so
	 * every use here checks for null first.
	 */
	CacheBackend cache;
	/**
	 * Name of the save in progress, or empty; it drops repeated save requests for the same name
	 * and is matched against saver broadcasts so stale results are ignored.
	 */
	String savingFile;
	boolean saving;
	/**
	 * Name of the load in progress, or empty; it plays the same role for loads and loader
	 * broadcasts.
	 */
	String loadingFile;
	boolean loading;
	/**
	 * Set only when a load succeeds; while it is empty, requestLoad loads at once instead of
	 * saving first.
	 */
	String loadedFile = "";
	/**
	 * A file waiting to be loaded after the current save ends, whether that save succeeds, is
	 * cancelled or fails.
	 */
	String pendingFile = "";
	private final Handler handler;
	CacheListener listener;
	
	public AudioCacheService() {
		cache = new AudioCacheMap();
		handler = new Handler();
	}
	
	/**
	 * Empty names are skipped, and so is the name already being saved. The cast means cache must
	 * be an AudioCacheMap, which is sent whole as an extra. The flags are set before startService
	 * so the matching saver broadcast finds savingFile filled in.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("seven.portugal.music.sh.extra.AUDIO_CACHE", 
						(AudioCacheMap) cache);
				intent.putExtra("seven.portugal.music.sh.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(intent);
			}
		}
	}
	
	@Override
	public final String getCacheDirectory() {
		return (cache != null ? cache.getCacheDirectory() : "");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made for each bind and handed this service.
		return new LocalBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public final CacheItem getItem(String location) {
		return (cache != null ? cache.getItem(location) : CacheItem.empty());
	}
	@Override
	public final void setProgress(String location, int progress) {
		if (cache != null) {
			cache.setProgress(location, progress);
		}
	}
	@Override
	public final void updateProgress(String location, int progress, CacheStatus status) {
		if (cache != null) {
			cache.updateProgress(location, progress, status);
		}
	}
	
	@Override
	public final void setFilePath(String location, String filePath) {
		if (cache != null) {
			cache.setFilePath(location, filePath);
		}
	}
	
	/**
	 * Called by FileDownloaderReceiver after a completed download, passing the downloader's
	 * source, target path and autoplay flag on to listeners.
	 */
	final void broadcastDownloaded(String location, String pathname, boolean autoplay) {
		Intent intent = new Intent();
		
		intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", location);
		intent.putExtra("seven.portugal.music.sh.extra.TO_PATH", pathname);
		intent.putExtra("seven.portugal.music.sh.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	@Override
	public final void setStatus(String location, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(location, status);
		}
	}

	@Override
	public final void setAvailable(String location, boolean available) {
		if (cache != null) {
			cache.setAvailable(location, available);
		}
	}

	@Override
	public final void setPlaybackPosition(String location, int position) {
		if (cache != null) {
			cache.setPlaybackPosition(location, position);
		}
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean isTracked(String location) {
		return (cache != null ? cache.isTracked(location) : false);
	}

	@Override
	public final boolean isCached(String location) {
		return (cache != null ? cache.isCached(location) : false);
	}

	@Override
	public final CacheStatus getStatus(String location) {
		return (cache != null ? cache.getStatus(location) : CacheStatus.NONE);
	}

	@Override
	public final String getFilePath(String location) {
		return (cache != null ? cache.getFilePath(location) : "");
	}

	@Override
	public final String getSourceName(String target) {
		return (cache != null ? cache.getSourceName(target) : "");
	}
	
	@Override
	public final String createFilePath(String url) {
		return (cache != null ? cache.createFilePath(url) : "");
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only cause the service to be created and
	 * run onCreate. START_NOT_STICKY keeps the system from recreating the service after it is
	 * killed unless intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		String action = intent.getAction();
		String filename;
		
		if (action.equals("seven.portugal.music.sh.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("seven.portugal.music.sh.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME extra falls back to the fixed default cache file; the
			// same default is used for loading below.
			filename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "seven.portugal.music.sh_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("seven.portugal.music.sh.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "seven.portugal.music.sh_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("seven.portugal.music.sh.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("seven.portugal.music.sh.AudioCache.action.DOWNLOAD")) {
			String location = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("seven.portugal.music.sh.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("seven.portugal.music.sh.extra.AUTOPLAY", false);
			this.downloadFile(location, overwrite, autoplay);
		} else if (action.equals("seven.portugal.music.sh.AudioCache.action.DELETE")) {
			String location = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
			this.deleteCachedFile(location);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Returns true when the file was found already cached or a download was started. It returns
	 * false when cache is null, location is empty, or the network is unavailable. Example: a
	 * cached location whose file still exists, with overwrite false, is set to READY and announced
	 * as ALREADY_IN_CACHE without any network check. If the recorded file has vanished, it falls
	 * through to a fresh download.
	 */
	public final boolean downloadFile(String location, boolean overwrite, boolean autoplay) {
		File dir;
		File file;
		String pathname;
		boolean isDownloading = true;
		if (cache != null && location != null && location.length() > 0) {
			if (!overwrite && cache.isCached(location)) {
				pathname = cache.getFilePath(location);
				file = new File(pathname);
				if (file.exists()) {
					Intent intent;
					cache.setStatus(location, CacheStatus.READY);
					intent = new Intent();
					intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", location);
					intent.putExtra("seven.portugal.music.sh.extra.TO_PATH", pathname);
					intent.putExtra("seven.portugal.music.sh.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return isDownloading;
				}
			}
			// The network check is reached only for uncached locations, for overwrite, or when the
			// cached file is missing.
			if (NetworkUtils.isAvailable()) {
				// QUEUED marks the time before the downloader reports DOWNLOADING; cancelDownload
				// does nothing in this state.
				cache.setStatus(location, CacheStatus.QUEUED);
				String mime;
				dir = new File(cache.getCacheDirectory());
				// Creates the cache directory before the downloader writes into it; the result of
				// mkdirs is not checked.
				dir.mkdirs();
				// The new path is stored first so the TO_PATH extra below reads it back from the
				// map.
				pathname = cache.createFilePath(location);
				cache.setFilePath(location, pathname);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", location);
				intent.putExtra("seven.portugal.music.sh.extra.TO_PATH", cache.getFilePath(location));
				mime = "audio/*";
				// The request asks for audio types and lists text/html as unacceptable, so an HTML
				// reply is not kept as a track.
				intent.putExtra("seven.portugal.music.sh.extra.ACCEPT_HEADER", mime);
				intent.putExtra("seven.portugal.music.sh.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite; the overwrite argument here only
				// decides whether the cached-file shortcut above is skipped.
				intent.putExtra("seven.portugal.music.sh.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra("seven.portugal.music.sh.extra.UNACCEPTABLE_MIME_TYPES", 
						list);
				startService(intent);
				return isDownloading;
			}
		}
		isDownloading = false;
		
		return isDownloading;
	}
	
    @Override
	public void onCreate() {	
		// The static cache directory under the app cache dir and the NetworkUtils context are set
		// before any path creation or network check can run.
		AudioCacheMap.setCacheDirectory(new File(getCacheDir(), "audio"));
		NetworkUtils.setContext(this);
		// An absent or shared EMPTY map is replaced so the listener below is attached to a map
		// this service owns.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Receivers are registered only when the field is null, so running onCreate again does not
		// register twice.
		cache.setListener(new ServiceCacheListener(this));
		// DOWNLOADED receiver
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.portugal.music.sh.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("seven.portugal.music.sh.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("seven.portugal.music.sh.FileDownloader.broadcast.CANCELLED");
			filter.addAction("seven.portugal.music.sh.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);	
			}
		}
		// SAVED receiver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.portugal.music.sh.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("seven.portugal.music.sh.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("seven.portugal.music.sh.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Progress flags start cleared once the receiver that would clear them is in
				// place.
				saving = false;
				savingFile = "";
			}
		}
		// LOADED receiver
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.portugal.music.sh.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("seven.portugal.music.sh.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("seven.portugal.music.sh.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}


	/**
	 * From API level 33 the not-exported flag is passed so these runtime receivers get no
	 * broadcasts from other apps; older levels only have the two-argument overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers are unregistered and the progress flags cleared before saving. Because savingFile
	 * has just been emptied, saveCache will not skip loadedFile as a duplicate. Its result
	 * broadcast is no longer handled here. An empty loadedFile means nothing is saved.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);
		// The save above needs cache to still be set, so the map is detached and dropped only
		// afterwards.
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	/**
	 * Skips empty names and a name already loading, but does not wait for a running save. When the
	 * pending file is the one now being loaded, it is cleared so the saver receiver does not load
	 * it again.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && 
				cache != null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("seven.portugal.music.sh.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	
	/**
	 * Example: with loadedFile "a.dat", a request for "b.dat" sets pendingFile to "b.dat" and
	 * saves "a.dat". When SAVED for "a.dat" arrives, the saver receiver loads "b.dat". Requesting
	 * the already loaded name only clears pendingFile and reloads nothing. If "a.dat" is already
	 * saving, saveCache does nothing and the running save's result still starts the pending load.
	 */
	public final void requestLoad(String filename) {
		if (filename != null && filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else {
				if (!filename.equals(loadedFile)) {
					pendingFile = filename;
					saveCache(loadedFile);
				} else
					pendingFile = "";
			}
		}
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL request to the downloader. The status becomes
	 * CANCELLED only when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String location) {
		if (cache != null && location != null && location.length() > 0) {
			CacheStatus status = cache.getStatus(location);
			if (status == CacheStatus.QUEUED) {
				// nothing to cancel yet
			} else if (status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("seven.portugal.music.sh.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", location);
				startService(intent);
			}
		}
	}
	
	/**
	 * Acts only on cached locations, and only while the network is available. It returns true
	 * whenever those checks pass, even if the stored path is empty and nothing is done. An
	 * existing file is removed asynchronously, with DeleteCallback given the location and path. A
	 * file that is already gone is marked unavailable and READY at once.
	 */
	public final boolean deleteCachedFile(String location) {		
		boolean isDeleting = true;
		if (cache != null && location != null && location.length() > 0 && 
				NetworkUtils.isAvailable() && cache.isCached(location)) {			
			// cached file
			final String filename = cache.getFilePath(location);
			if (filename != null && filename.length() > 0) {
				File file = new File(filename);
				if (file.exists()) {
					// make callback instance 
					DeleteCallback callback = new DeleteCallback(this, location, filename);
					FileDeleteTask task = new FileDeleteTask(callback);
					
		            task.execute(filename); // delete file
				} else {
					// file already deleted 
					cache.setAvailable(location, false);
					cache.setStatus(location, CacheStatus.READY); 
				}
			}
		} else {
			isDeleting = false;
		}
		return isDeleting;
	}
	
    final void broadcastDownloading(String location, String filePath) {
		Intent intent = new Intent();
		intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", location);
		intent.putExtra("seven.portugal.music.sh.extra.TO_PATH", filePath);
		sendBroadcast(intent);
	}
    
    /**
     * Carries the message in the FILE extra and no ERROR_MESSAGE extra, unlike
     * broadcastErrorMessage; all three error helpers share the same ERROR action and differ only
     * in extras.
     */
    final void broadcastFileError(String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.ERROR");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("seven.portugal.music.sh.extra.FILE", errorMessage);
    	sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String location, String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.ERROR");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("seven.portugal.music.sh.extra.ERROR_MESSAGE", errorMessage);
    	intent.putExtra("seven.portugal.music.sh.extra.FILE", location);
    	sendBroadcast(intent);
    }
    
    /**
     * Sent with an empty FILE extra when no message or name is known.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.ERROR");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("seven.portugal.music.sh.extra.FILE", "");
    	sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String location, String pathname){
    	Intent intent = new Intent();
		intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("seven.portugal.music.sh.extra.FROM_URI", location);
		intent.putExtra("seven.portugal.music.sh.extra.TO_PATH", pathname);
		sendBroadcast(intent);
    }
    

    /**
     * The status travels as its enum name, so receivers convert it back with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String location, CacheStatus status) {
    	Intent intent = new Intent();
    	intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.STATUS_CHANGE");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("seven.portugal.music.sh.extra.STATUS", status.name());
    	intent.putExtra("seven.portugal.music.sh.extra.FILE", location);
    	sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.LOADED");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("seven.portugal.music.sh.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }
    
    final void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.SAVED");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("seven.portugal.music.sh.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }
    
    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME extra is the only detail
     * sent.
     */
    final void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("seven.portugal.music.sh.AudioCache.broadcast.CANCELLED");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("seven.portugal.music.sh.extra.FILENAME", filename);
    	sendBroadcast(intent);
    }

	/* class: downloadFile receiver
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each receiver reads and writes the service's fields directly and runs only while
		 * registered by onCreate.
		 */
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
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
				if (inFile != null && inFile.length() > 0 && service.cache.isTracked(inFile)) {
					inPath = intent.getStringExtra("seven.portugal.music.sh.extra.TO_PATH");
					service.cache.setStatus(inFile, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(inFile, inPath);
				}
			
			} 
			if ("seven.portugal.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(inAction)) {
				inFile = intent.getStringExtra("seven.portugal.music.sh.extra.FROM_URI");
				if (inFile != null && inFile.length() > 0 && service.cache.isTracked(inFile)) {
					inPath = intent.getStringExtra("seven.portugal.music.sh.extra.TO_PATH");
					// Availability is set before the DOWNLOADED status, so anything reacting to
					// the status change already sees the file as available.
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

					// The error text arrives in ERROR_MESSAGE. A non-empty one is re-sent through
					// broadcastFileError, and an empty or missing one through broadcastError.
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

	/* class: cache saver receiver
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String inAction = intent.getAction();
		
			if ("seven.portugal.music.sh.AudioCacheSaver.broadcast.SAVED".equals(inAction)) {
				String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
				// Only the result for the current savingFile counts. Success, cancellation and
				// error each clear the save flags and then start any pending load, so a failed
				// save does not block the requested switch.
				if (inFilename != null && inFilename.equals(service.savingFile)) {
					service.broadcastSaved(inFilename);
					// we saved the file to disk
					service.saving = false;
					service.savingFile = "";
					// time to load pending file
					if (service.pendingFile != null &&
							service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						// Clearing again also covers the case where loadCache skipped the request
						// because that name was already loading.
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

	/* class: cache loader receiver
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String inAction = intent.getAction();

			if ("seven.portugal.music.sh.AudioCacheLoader.broadcast.LOADED".equals(inAction)) {
				String inFilename = intent.getStringExtra("seven.portugal.music.sh.extra.FILENAME");
				// Only the result for the current loadingFile counts. Cancellation and error clear
				// the load flags but leave loadedFile and cache unchanged.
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
}
