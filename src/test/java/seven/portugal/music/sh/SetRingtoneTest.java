/*
 * Checks that the ringtone service copies a playlist's bundled audio into the media store and
 * makes it the device default for a ringtone type, or broadcasts an error when the audio can't be
 * found. A fake provider registered under the media store authority records each inserted row, so
 * a test can map the default URI's id back to its row and read the copied file's path from the
 * DATA column. The set helper starts the service with the same extras the app sends and returns
 * the next broadcast.
 */
package seven.portugal.music.sh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/** The host's media store: keeps each inserted row; its id is its index. */
	public static class Media extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric creates and the test body see the same list;
		 * it outlives each test, which is why setUp clears it.
		 */
		static final List<ContentValues> rows = new CopyOnWriteArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		/**
		 * The returned id is the row's index: the first insert gets id 0, the second id 1, so
		 * parseId on a default URI indexes rows directly, as long as no row is removed.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size() - 1); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	AppHost host = new AppHost();

	@Before
	public void setUp() {
		// Without this, rows left from an earlier test would shift every index and the id lookups
		// would read the wrong row.
		Media.rows.clear();
		// Registered under MediaStore.AUTHORITY, so media inserts made through the content
		// resolver land in Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** Starts the service with the app's own extras; answers the broadcast it sends. */
	Intent set(Playlist p, AudioItem item, int type) {
		// Counts broadcasts sent before this start, so the result is the first one sent after it:
		// with 3 earlier broadcasts, index 3 is returned.
		int sent = shadowOf(host.app).getBroadcastIntents().size();
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, p.getFolder())
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
		// Fails the test if pumping ends without any new broadcast.
		assertTrue(host.pumpUntil(() -> shadowOf(host.app).getBroadcastIntents().size() > sent));
		return shadowOf(host.app).getBroadcastIntents().get(sent);
	}

	@Test
	public void setsEachTrackAsEachType() throws Exception {
		Playlist p = host.start().playlist;
		host.stop();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Every track is set as every type in turn, so each later pass also checks that a new set
		// replaces the earlier default.
		for (int i = 0; i < p.size(); i++) {
			AudioItem item = p.getItem(i);
			for (int type : types) {
				assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set(p, item, type).getAction());
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
				// Follows the default URI's id to the inserted row and takes the copy's path from
				// its DATA column.
				File copy = new File(Media.rows.get((int)ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
				assertEquals(item.getUri(), copy.getName());
				// The copy must hold exactly the asset's bytes, read from the playlist folder plus
				// the item's uri.
				try (InputStream in = host.app.getAssets().open(p.getFolder() + "/" + item.getUri())) {
					assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
				}
			}
		}
	}

	@Test
	public void missingFileBroadcastsError() {
		Playlist p = host.start().playlist;
		host.stop();
		// An item naming an asset that the playlist folder does not hold.
		AudioItem missing = new AudioItem("missing.wav", "Missing", null, null, null, null, AudioSourceType.ASSET);
		Intent error = set(p, missing, RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
		assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
		// A failed set must leave the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}
}
