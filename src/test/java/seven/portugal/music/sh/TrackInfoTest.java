/*
 * Drives the player screen's track-info flow: a long-press on a row and the first context-menu
 * entry show a progress dialog while a lookup runs, then an info dialog whose empty sections are
 * hidden. One test feeds tags for a bundled WAV through Robolectric's metadata retriever shadow.
 * The other writes a playlist of three live-stream entries before start and serves them from a
 * local HTTP server: one answers with ICY headers and metadata, one points at a port with no
 * listener, and one is held until a latch is released. Together they check the shown fields, the
 * error toast and that cancelling drops a late answer.
 */
package seven.portugal.music.sh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/** Long-presses a row and picks the context menu's track-info entry; answers dialog 3, the progress. */
	private static Dialog trackInfo(Audio45423 a, int row) {
		// getChildAt counts the list view's visible children, which matches the row position only
		// while the list is not scrolled.
		a.getListView().getChildAt(row).performLongClick();
		// Item 0 of the latest alert dialog, the context menu, is the track-info entry.
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		return shadowOf(a).getDialogById(3);
	}

	/** A text of the latest dialog, or null when its section is hidden. */
	private static String text(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden views map to null, so assertNull means the section is hidden rather than empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		AppHost host = new AppHost();
		Audio45423 a = host.start();
		// The shadow keys a descriptor by its identity: key it by the offset, which tells the assets apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The key built from this descriptor's offset must match the one built when the screen
		// reads the same asset, or no tags are found.
		AssetFileDescriptor afd = host.app.getAssets().openFd("Audio45423/playlist_380294_271569_45423/track_02.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, 7, "Tagged Walk"); // METADATA_KEY_TITLE
		ShadowMediaMetadataRetriever.addMetadata(source, 2, "Ana Sol"); // METADATA_KEY_ARTIST
		ShadowMediaMetadataRetriever.addMetadata(source, 8, "2014"); // METADATA_KEY_YEAR
		assertTrue(trackInfo(a, 1) instanceof ProgressDialog);
		assertTrue(host.pumpUntil(() -> a.showingTrackInfo));
		// Once the info dialog shows, the progress dialog is gone.
		assertNull(shadowOf(a).getDialogById(3));
		assertEquals("Tagged Walk", text(R.id.title_text));
		assertEquals("Ana Sol", text(R.id.artist_text));
		// No album tag was added and the track is not a stream, so both sections stay hidden.
		assertNull(text(R.id.album_text));
		assertEquals("2014", text(R.id.year_text));
		assertNull(text(R.id.shoutcast_text));
		// The description comes from the playlist entry, not from the tags.
		assertEquals("A short tone in C sharp.", text(R.id.description_text));
	}

	@Test
	public void liveStreamShowsIcyInfoOrSaysItFailed() throws Exception {
		// Holds the /slow handler until released; the finally block releases it so the server
		// thread can end.
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().equals("/slow")) {
					release.await();
				}
			} catch (InterruptedException e) {
				// An interrupted wait ends the exchange without any response.
				return;
			}
			exchange.getResponseHeaders().add("icy-name", "Radio Test");
			// With icy-metaint 4, each 4 bytes of audio are followed by a length byte whose value
			// times 16 gives the metadata block's size.
			exchange.getResponseHeaders().add("icy-metaint", "4");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 4 bytes of audio, then a metadata block of 2 * 16 bytes.
				out.write(String.format("abcd\2%-32s", "StreamTitle='Tide Song';").getBytes("UTF-8"));
			}
		});
		server.start();
		int dead;
		// Binding and closing the socket leaves a port with no listener for the unreachable entry.
		try (ServerSocket socket = new ServerSocket(0)) {
			dead = socket.getLocalPort();
		}
		String live = "http://127.0.0.1:" + server.getAddress().getPort();
		StringBuilder items = new StringBuilder();
		// Entry order gives the rows: 0 live, 1 unreachable, 2 slow.
		for (String uri : new String[] {live + "/live", "http://127.0.0.1:" + dead + "/live", live + "/slow"}) {
			items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"" + uri
					+ "\",\"title\":\"Live\",\"description\":\"On air\",\"sourceType\":\"LIVE_STREAM\"}");
		}
		AppHost host = new AppHost();
		// The file is in place before start, so the screen's list shows these three entries.
		try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "Audio45423_playlist.json"))) {
			out.write(("{\"folder\":\"Audio45423/playlist_380294_271569_45423\",\"type\":\"AUTOMATIC\","
					+ "\"ownerClassName\":\"seven.portugal.music.sh.Audio45423\",\"currentIndex\":0,"
					+ "\"playState\":\"Stopped\",\"items\":[" + items + "]}").getBytes("UTF-8"));
		}
		Audio45423 a = host.start();
		try {
			trackInfo(a, 0);
			assertTrue(host.pumpUntil(() -> a.showingTrackInfo));
			assertEquals("Radio Test", text(R.id.title_text));
			// The StreamTitle value from the metadata block fills the shoutcast section.
			assertEquals("Tide Song", text(R.id.shoutcast_text));
			assertNull(text(R.id.artist_text));
			assertEquals("On air", text(R.id.description_text));

			// An unreachable stream: the progress goes and a toast says so.
			assertNotNull(trackInfo(a, 1));
			String error = a.getString(R.string.error_getting_track_info);
			assertTrue(host.pumpUntil(() -> error.equals(ShadowToast.getTextOfLatestToast())));
			assertNull(shadowOf(a).getDialogById(3));

			// Cancelling the progress cancels the lookup: its late answer shows nothing.
			Dialog progress = trackInfo(a, 2);
			// Kept before cancelling so the test can wait on this very lookup finishing.
			AsyncTask<?, ?, ?> task = a.loadTask;
			progress.cancel();
			// Runs the cancel handling before the server answers.
			host.pump();
			// Lets the slow answer arrive only after the cancel.
			release.countDown();
			assertTrue(host.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
			// The latest dialog is still the cancelled progress, so no info dialog was shown for
			// the late answer.
			assertSame(progress, ShadowDialog.getLatestDialog());
			// The single toast is the one from the unreachable row; the cancelled lookup added
			// none.
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			release.countDown();
			// Stops the server with no delay.
			server.stop(0);
		}
	}
}
