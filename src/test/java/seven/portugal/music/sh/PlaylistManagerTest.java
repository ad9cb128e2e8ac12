/*
 * Checks where Audio45423's playlist comes from, using the playlist file in the app's files
 * directory and the manager's broadcasts. A start with no usable file should expand the built-in
 * tracks and save them; a fresh hand-written file should be loaded instead. Stopping the screen
 * saves, and restarting it reads the file again. The helpers read the shown titles, the file's
 * text and the manager's broadcasts, and each test walks through several starts and stops against
 * the same file.
 */
package seven.portugal.music.sh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The playlist through Audio45423 and the real playlist manager: where the playlist comes from,
 * the refresh item, the save on stop and the reload on restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Titles in list order, each followed by ';' as titles builds them.
	 */
	static final String TRACKS = "First Light;Harbour Walk;Evening Bells;";
	static final String SAVED = "Remote;Live;";

	final AppHost host = new AppHost();
	final File file = new File(host.app.getFilesDir(), "Audio45423_playlist.json");

	/** A playlist file written by hand: one remote file and one live stream. */
	void writeSaved() throws Exception {
		// Written with single quotes for readability; the replace turns them into JSON's double
		// quotes before writing.
		Files.write(file.toPath(), ("{'folder':'Audio45423/playlist_380294_271569_45423','type':'AUTOMATIC',"
				+ "'ownerClassName':'seven.portugal.music.sh.Audio45423','currentIndex':-1,'playState':'Stopped','items':["
				+ "{'uri':'http://127.0.0.1/a.mp3','title':'Remote','sourceType':'REMOTE_FILE'},"
				+ "{'uri':'http://127.0.0.1/live','title':'Live','sourceType':'LIVE_STREAM'}]}").replace('\'', '"').getBytes("UTF-8"));
	}

	String read() throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static String titles(Audio45423 a) {
		String s = "";
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			s += ((AudioItem)a.getListAdapter().getItem(i)).getTitle() + ";";
		}
		return s;
	}

	/** The manager's broadcasts so far, by the last part of their action. */
	String broadcasts() {
		String s = "";
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			// Keeps only the manager's broadcasts and takes the part after the last dot, for
			// example "PLAYLIST_SAVED;".
			if (i.getAction().contains("PlaylistManager")) {
				s += i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + ";";
			}
		}
		// Clearing the record means each call reports only what was broadcast since the previous
		// one.
		shadowOf(host.app).clearBroadcastIntents();
		return s;
	}

	static MenuItem refreshItem(Audio45423 a) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.refresh);
	}

	@Test
	public void opensExpandedPlaylistThenSavedOne() throws Exception {
		assertEquals(TRACKS, titles(host.start()));
		// With no file yet the manager reports nothing loaded, expands the tracks and saves them.
		assertEquals("PLAYLIST_NOT_LOADED;PLAYLIST_EXPANDED;PLAYLIST_SAVED;", broadcasts());
		assertTrue(read().contains("Evening Bells"));
		host.stop();
		writeSaved();
		Audio45423 a = host.start();
		assertEquals(SAVED, titles(a));
		// The second hand-written item was typed as LIVE_STREAM.
		assertTrue(a.playlist.getItem(1).getSourceType().isLiveStream());
		host.stop();
	}

	@Test
	public void refreshExpandsAgainStopSavesRestartReloads() throws Exception {
		writeSaved();
		Audio45423 a = host.start();
		assertEquals(SAVED, titles(a));
		MenuItem refresh = refreshItem(a);
		assertTrue(a.onOptionsItemSelected(refresh));
		// The action view stands for the refresh in progress and is cleared when the expansion
		// ends.
		assertNotNull(refresh.getActionView());
		assertTrue(host.pumpUntil(() -> refresh.getActionView() == null));
		assertEquals(TRACKS, titles(a));
		assertTrue(read().contains("Evening Bells"));
		// Deleting the file shows that the stop below writes it again.
		file.delete();
		host.stop();
		assertTrue(read().contains("Evening Bells"));
		writeSaved();
		host.controller.restart().resume();
		assertTrue(host.pumpUntil(() -> titles(a).equals(SAVED)));
		host.stop();
	}

	@Test
	public void staleOrUnreadableFileIsExpanded() throws Exception {
		writeSaved();
		// A file dated 25 hours back counts as stale and is expanded rather than loaded.
		file.setLastModified(System.currentTimeMillis() - 25 * 3600000L);
		assertEquals(TRACKS, titles(host.start()));
		host.stop();
		// A directory in the file's place can be neither read nor written.
		file.delete();
		file.mkdir();
		Audio45423 a = host.start();
		assertEquals(TRACKS, titles(a));
		assertEquals(PlaylistManagerStatus.EXPANDED, Audio45423_PlaylistManager.getStatus(host.app));
		// The failed save on stop leaves the expansion unsaved: a restart expands again.
		host.stop();
		// Drops the earlier broadcasts so the check below sees only those of the restart.
		broadcasts();
		host.controller.restart().resume();
		host.pumpUntil(() -> !Audio45423_PlaylistManager.isBusy(host.app));
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));
		assertEquals(TRACKS, titles(a));
		host.stop();
	}

	@Test
	public void failedExpansionHidesProgress() {
		Audio45423 a = host.start();
		MenuItem refresh = refreshItem(a);
		a.onOptionsItemSelected(refresh);
		// Track types that name no source type make the expansion fail.
		Intent expand = shadowOf(host.app).getNextStartedService();
		expand.putExtra("seven.portugal.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45423_track_titles);
		host.service(Audio45423_PlaylistManager.class).onStartCommand(expand, 0, 100);
		assertNotNull(refresh.getActionView());
		assertTrue(host.pumpUntil(() -> refresh.getActionView() == null));
		assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio45423_PlaylistManager.getStatus(host.app));
		// The failed expansion leaves the tracks already shown in place.
		assertEquals(TRACKS, titles(a));
	}
}
