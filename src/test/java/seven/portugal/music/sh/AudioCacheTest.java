/*
 * Checks AudioCacheService against a local HTTP server: downloads, the broadcasts they send,
 * cancelling, deleting, saving and loading the cache file, and refusing HTML. Requests reach the
 * service as started intents through send, and AppHost.pump delivers them to the one service
 * instance whose binder setUp reads, so direct calls on cache and intent-driven work share one
 * state. A receiver records every AudioCache broadcast in seen by its short action name, and the
 * assertions compare that list, the cache's status and the files on disk.
 */
package seven.portugal.music.sh;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix shared by the actions and extras this class builds and by the broadcast names
	 * it shortens.
	 */
	private static final String P = "seven.portugal.music.sh.";
	private final AppHost host = new AppHost();
	/** The AudioCache broadcasts seen, as action names, STATUS_CHANGE with its status. */
	private final List<String> seen = new ArrayList<>();
	private AudioCacheService cache;
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile String accept;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base reads the real one back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			accept = x.getRequestHeaders().getFirst("Accept");
			String path = x.getRequestURI().getPath();
			// Paths ending in .html are served as text/html so the cache can be seen refusing
			// them; all others are audio/mpeg.
			x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// A length of 0 makes the response chunked, so the body can stream for as long as the
			// loop runs.
			x.sendResponseHeaders(200, 0);
			// /slow.mp3 streams on until the client hangs up
			try (OutputStream out = x.getResponseBody()) {
				// Ordinary paths get one 1000-byte chunk, which is why cached files are expected
				// to be 1000 bytes long; /slow paths get up to 500 chunks 20 ms apart, about ten
				// seconds, long enough to cancel midway.
				for (int i = 0; i < (path.startsWith("/slow") ? 500 : 1); i++) {
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(i > 0 ? 20 : 0);
				}
			} catch (Exception e) {
			}
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE STATUS_CHANGE DELETED ERROR SAVED LOADED".split(" ")) {
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(P + "extra.STATUS");
				// Cuts the prefix plus "AudioCache.broadcast.", which is 21 characters, so an
				// action ending in STATUS_CHANGE with status QUEUED is stored as
				// "STATUS_CHANGE:QUEUED".
				seen.add(i.getAction().substring(P.length() + 21) + (status != null ? ":" + status : ""));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Goes through host.service so the bound instance is the same one pump hands started
		// intents to.
		cache = (AudioCacheService)((LocalBinder)host.service(AudioCacheService.class).onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * The intent is only queued here; nothing happens until pump delivers it to the service.
	 */
	private void send(String action, String extra, String value) {
		host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
	}

	private String download(String name) {
		String location = base + name;
		send("DOWNLOAD", "FROM_URI", location);
		// Stops waiting on either success or ERROR, so callers inspect the outcome themselves;
		// after five seconds it returns with neither.
		host.pumpUntil(() -> cache.isCached(location) || cache.getStatus(location) == CacheStatus.ERROR);
		return location;
	}

	@Test
	public void downloadsIntoTheCache() {
		String location = download("a.mp3");
		assertEquals("audio/*", accept);
		assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), seen);
		assertEquals(1000, new File(cache.getFilePath(location)).length());
		File second = new File(cache.getFilePath(download("b.mp3")));
		assertEquals(1000, second.length());
		// Both downloads land directly in the cache directory.
		assertEquals(new File(cache.getCacheDirectory()), second.getParentFile());
	}

	@Test
	public void cancelsARunningDownload() {
		String location = base + "slow.mp3";
		send("DOWNLOAD", "FROM_URI", location);
		// Waiting for a partly written file makes sure the slow download is running when it is
		// cancelled.
		assertTrue(host.pumpUntil(() -> new File(cache.getFilePath(location)).length() > 0));
		cache.cancelDownload(location);
		assertTrue(host.pumpUntil(() -> cache.getStatus(location) == CacheStatus.CANCELLED));
		// The cancelled download leaves no partial file behind.
		assertFalse(new File(cache.getFilePath(location)).exists());
		assertFalse(seen.contains("DOWNLOADED"));
	}

	@Test
	public void deletesTheCachedFile() {
		String location = download("d.mp3");
		File file = new File(cache.getFilePath(location));
		assertTrue(file.exists());
		send("DELETE", "FROM_URI", location);
		assertTrue(host.pumpUntil(() -> seen.contains("DELETED")));
		assertFalse(file.exists());
		assertFalse(cache.isCached(location));
		assertEquals(CacheStatus.READY, cache.getStatus(location));
	}

	@Test
	public void savesAndLoadsTheCache() {
		String location = base + "s.mp3";
		cache.setFilePath(location, "/s.mp3");
		cache.setPlaybackPosition(location, 1234);
		send("SAVE_CACHE", "FILENAME", "c.dat");
		assertTrue(host.pumpUntil(() -> seen.contains("SAVED")));
		// Zeroing the position means the 1234 read after loading can only come from the saved
		// file.
		cache.setPlaybackPosition(location, 0);
		cache.requestLoad("c.dat");
		assertTrue(host.pumpUntil(() -> seen.contains("LOADED")));
		assertEquals(1234, cache.getItem(location).getPlaybackPosition());
		assertEquals("/s.mp3", cache.getFilePath(location));
		// the loaded map still reports its changes
		cache.setStatus(location, CacheStatus.READY);
		host.pump();
		assertTrue(seen.contains("STATUS_CHANGE:READY"));
		// another file is asked for: the loaded one is saved first; a missing file fails
		cache.setPlaybackPosition(location, 99);
		seen.clear();
		cache.requestLoad("none.dat");
		assertTrue(host.pumpUntil(() -> seen.contains("ERROR")));
		// Asking for another file first saves the one already loaded, then fails because none.dat
		// does not exist.
		assertEquals(Arrays.asList("SAVED", "ERROR"), seen);
		// a new service instance loads the saved entries
		host.services.remove(AudioCacheService.class).destroy();
		host.pump();
		cache = host.service(AudioCacheService.class);
		send("LOAD_CACHE", "FILENAME", "c.dat");
		// 99 is there because it was written by the save that requestLoad("none.dat") triggered.
		assertTrue(host.pumpUntil(() -> cache.getItem(location).getPlaybackPosition() == 99));
	}

	@Test
	public void refusesHtmlAndKnowsCachedFiles() {
		String page = download("p.html");
		assertEquals(CacheStatus.ERROR, cache.getStatus(page));
		assertTrue(seen.contains("ERROR"));
		assertFalse(new File(cache.getFilePath(page)).exists());
		String location = download("a.mp3");
		seen.clear();
		send("DOWNLOAD", "FROM_URI", location);
		host.pump();
		// A second download of a cached location sends READY and ALREADY_IN_CACHE and fetches
		// nothing.
		assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), seen);
	}
}
