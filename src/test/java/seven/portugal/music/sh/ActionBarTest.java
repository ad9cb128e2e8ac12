/*
 * Robolectric tests that drive Audio45423 through an AppHost. Each test starts the screen, clicks
 * list rows, menu items or context items, and lets pending work run with host.pump. It then checks
 * the text of the share intent, the About dialog's lines, a toast, or BitmapUtils' sample size.
 * One test writes a saved playlist file into the app's files folder before start, so the list
 * shows that test's own items. Every test that makes a host ends with host.stop.
 */
package seven.portugal.music.sh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * The screen's action bar and options menu: share (also a row's Share), About and Go to current
 * track, and the bitmap sample size its background rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

	/** The text of the ACTION_SEND intent the screen started last. */
	private static String sent(AppHost host) {
		// getNextStartedActivity hands out each started intent once, so every share click needs
		// exactly one call here. The assert fails if that click started anything other than
		// ACTION_SEND.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void actionBarSharesWhatIsPlaying() throws Exception {
		AppHost host = new AppHost();
		Audio45423 a = host.start();
		// The menu the window built through onCreateOptionsMenu: Share holds ABS's provider.
		Menu menu = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
				from(int.class, Window.FEATURE_OPTIONS_PANEL), from(boolean.class, false)), "menu");
		assertTrue(((ActionProviderWrapper)menu.findItem(R.id.share).getActionProvider()).unwrap() instanceof ShareActionProvider);
		// ABS's ShareActionProvider keeps its share intent in the ActivityChooserModel for its
		// history file. Before any row is played, that intent holds the default text naming the
		// app.
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
				"get", from(Context.class, a), from(String.class, "share_history.xml"));
		Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
		assertEquals("Listening to Portugal Music", shared.getStringExtra(Intent.EXTRA_TEXT));
		// Row 1 is played, and the pump lets that take effect before Share reads what is playing.
		a.getListView().performItemClick(null, 1, 1);
		host.pump();
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Harbour Walk", sent(host));
		host.stop();
	}

	@Test
	public void rowShareTextHasCreditsAndSharedUri() throws Exception {
		// Pairs of a saved item's fields and the text its row shares.
		String[] rows = {
			"title:'T',artist:'A',composer:'C',conductor:'D',uri:'track_01.wav',sourceType:'ASSET'", "T (A, C, D)",
			"title:'T',artist:'A',conductor:'D',uri:'http://h/a',sourceType:'REMOTE_FILE'", "T (A, D) http://h/a",
			"title:'T',artist:'',composer:'C',conductor:'D',uri:'b',sourceType:'FILE'", "T (C, D)",
			"title:'T',conductor:'D',uri:'c',sourceType:'FILE'", "T (D)",
			"title:'T',uri:'http://h/s',sourceType:'REMOTE_FILE'", "T http://h/s",
			"artist:'A',uri:'http://h/r',sourceType:'LIVE_STREAM'", "http://h/r"};
		// The even entries are joined into the body of a JSON array, as "{...},{...}". The odd
		// entries are the texts their rows should share.
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < rows.length; i += 2) {
			items.append(i > 0 ? ",{" : "{").append(rows[i]).append('}');
		}
		AppHost host = new AppHost();
		// The file is written before start, so the screen's list holds these six items in this
		// order. The folder and ownerClassName are the two fields a playlist's identity rests on.
		Files.write(new File(host.app.getFilesDir(), "Audio45423_playlist.json").toPath(), ("{folder:"
				+ "'Audio45423/playlist_380294_271569_45423',type:'AUTOMATIC',ownerClassName:'seven.portugal.music.sh."
				+ "Audio45423',currentIndex:-1,playState:'Stopped',items:[" + items + "]}").getBytes("UTF-8"));
		Audio45423 a = host.start();
		for (int i = 0; i < rows.length / 2; i++) {
			ContextMenu menu = new ContextMenuBuilder(a);
			a.onCreateContextMenu(menu, a.getListView(), new AdapterContextMenuInfo(null, i, i));
			// Share is the context menu's last item, in group 4. Row i is checked against rows[2 *
			// i + 1]. For example, row 2 shares "T (C, D)": its empty artist is left out, and a
			// FILE item's URI is not appended.
			MenuItem share = menu.getItem(menu.size() - 1);
			assertEquals(4, share.getGroupId());
			a.onContextItemSelected(share);
			assertEquals("Listening to " + rows[2 * i + 1], sent(host));
		}
		// While the service plays, its text with the credits comes first and the shared URI follows.
		a.getListView().performItemClick(null, 1, 1);
		host.pump();
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to T (A, D) http://h/a", sent(host));
		host.stop();
	}

	@Test
	public void aboutDialog() {
		AppHost host = new AppHost();
		shadowOf(host.start()).clickMenuItem(R.id.about);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("About Portugal Music", shadowOf(dialog).getTitle());
		int[] ids = {R.id.app_version, R.id.app_developer, R.id.build_version, R.id.copyright};
		String[] lines = {"Version 4.0.11", "Developed by Example Apps", "Build 4.0.11/313", "Copyright 2014"};
		for (int i = 0; i < ids.length; i++) {
			TextView line = dialog.findViewById(ids[i]);
			assertTrue(line.isShown());
			assertEquals(lines[i], line.getText().toString());
		}
		host.stop();
	}

	@Test
	public void goToCurrentTrackToasts() {
		AppHost host = new AppHost();
		shadowOf(host.start()).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track is selected.", ShadowToast.getTextOfLatestToast());
		host.stop();
	}

	@Test
	public void sampleSizeKeepsBothSidesLargeEnough() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// width, height, the sample size for at least 1024 x 512
		int[][] cases = {{4096, 2048, 4}, {4095, 8192, 2}, {8192, 1023, 1}, {500, 300, 1}};
		for (int[] c : cases) {
			options.outWidth = c[0];
			options.outHeight = c[1];
			// The case 4096 x 2048 gives 4, since that scales to 1024 x 512 and both sides still
			// meet the minimum. The case 4095 x 8192 stops at 2, since 4 would give a width of
			// 1023. The case 8192 x 1023 stays at 1, since 2 would give a height of 511.
			assertEquals(c[2], BitmapUtils.calculateInSampleSize(options, 1024, 512));
		}
	}
}
