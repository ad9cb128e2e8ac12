package seven.portugal.music.sh;

import android.content.Context;

import java.io.IOException;

/**
 * Builds a Playlist for a folder of bundled files. With setContext the playlist is filled from the
 * preload list, the files under the folder in the app's assets; without it the playlist is left
 * empty for Audio45423_PlaylistManager to expand.
 */
public class PlaylistBuilder {

	private final Context context;
	private Context preloadContext;
	private String path;
	private PlaylistType type = PlaylistType.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String ownerClassName;

	public PlaylistBuilder(Context context) {
		this.context = context;
	}

	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public PlaylistBuilder setContext(Context context) {
		this.preloadContext = context;
		return this;
	}

	public PlaylistBuilder setType(PlaylistType type) {
		this.type = type;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
		this.playlistMode = mode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode mode) {
		this.repeatMode = mode;
		return this;
	}

	public PlaylistBuilder setOwnerClassName(String className) {
		this.ownerClassName = className;
		return this;
	}

	/**
	 * Returns null without a context or a path, and when the preload folder can't be read or holds
	 * no files. A preloaded item is titled by its file name without the extension.
	 */
	public Playlist build() {
		if (context == null || path == null || path.length() == 0) {
			return null;
		}
		Playlist playlist = new Playlist(path, type, ownerClassName);
		if (preloadContext != null) {
			String[] files;
			try {
				files = preloadContext.getAssets().list(path);
			} catch (IOException e) {
				return null;
			}
			if (files == null || files.length == 0) {
				return null;
			}
			for (String file : files) {
				int dot = file.lastIndexOf('.');
				String title = (dot > 0 ? file.substring(0, dot) : file);
				playlist.add(new AudioItem(file, title, null, null, null, null, AudioSourceType.ASSET));
			}
		}
		playlist.setRepeatMode(repeatMode);
		playlist.setPlaylistMode(playlistMode);
		return playlist;
	}
}
