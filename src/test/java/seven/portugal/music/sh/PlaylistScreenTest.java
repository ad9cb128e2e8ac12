/*
 * Checks the Audio45423 screen itself: its rows and controls on opening, the shuffle and repeat
 * indicators and menu items, prev and next, AudioItem parcelling and the playlist's index bounds.
 * Each test gets a new instance, so the screen is opened afresh through AppHost and its playlist
 * is already shown. Clicks go through real views and are followed by a pump, so mode changes reach
 * AudioService and the stored preferences before they are checked. Menus are built and prepared
 * anew each time they are read, so their checked items reflect the current modes.
 */
package seven.portugal.music.sh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	private final AppHost host = new AppHost();
	private final Audio45423 screen = host.start();

	/**
	 * Answers the resource id the indicator's drawable was made from, which tells the indicator
	 * states apart.
	 */
	private int indicator(int id) {
		return shadowOf(((ImageView)screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private View row(int position) {
		// A null convertView makes the adapter build a new row, so the row need not be on screen.
		return screen.getListAdapter().getView(position, null, screen.getListView());
	}

	private MenuBuilder preparedMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// Preparing the menu sets which mode items are checked.
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	@Test
	public void opensWithTheTracksAndControls() {
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Harbour Walk", ((TextView)row(1).findViewById(R.id.item_title)).getText().toString());
		assertEquals("A short tone in C sharp.", ((TextView)row(1).findViewById(R.id.item_description)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
		assertNotNull(((ImageView)screen.findViewById(R.id.background_image)).getDrawable());
	}

	@Test
	public void shuffleFollowsTheIndicatorAndTheMenu() {
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
		// One click changes the mode in both the screen's playlist and the service.
		assertEquals(PlaylistMode.SHUFFLE, host.service(AudioService.class).getPlaylistMode());
		assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());

		MenuBuilder menu = preparedMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		// The mode is stored in the screen's preferences by its name.
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("seven.portugal.music.sh.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertTrue(preparedMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void repeatCyclesOnTheIndicatorAndIsSetByTheMenu() {
		// Each click moves repeat one step: off, then one track, then all tracks, then off again.
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ONE_TRACK, screen.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
		assertEquals("Repeating all songs.", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));

		screen.onOptionsItemSelected(preparedMenu().findItem(R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertTrue(preparedMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void prevAndNextMoveTheListWhileTheServicePlaysAnotherPlaylist() {
		Playlist other = new Playlist("other", PlaylistType.AUTOMATIC, "Other");
		// With the service on another playlist, prev and next move only the screen's own index.
		host.service(AudioService.class).setPlaylist(other);
		click(R.id.next);
		click(R.id.next);
		assertEquals(1, screen.playlist.getCurrentIndex());
		// The current row's title takes the highlight color.
		assertEquals(0xfff3c200, ((TextView)row(1).findViewById(R.id.item_title)).getCurrentTextColor());
		click(R.id.prev);
		click(R.id.prev);
		// Without repeat, prev stops at the first track.
		assertEquals(0, screen.playlist.getCurrentIndex());
		screen.onOptionsItemSelected(preparedMenu().findItem(R.id.repeat_mode_all));
		click(R.id.prev);
		// With repeat all, prev from the first track wraps to the last, index 2.
		assertEquals(2, screen.playlist.getCurrentIndex());
		assertSame(other, host.service(AudioService.class).getPlaylist());
		// The service keeps the other playlist and does not start playing.
		assertEquals(PlayState.Stopped, host.service(AudioService.class).getPlayState());
	}

	@Test
	public void nextFollowsTheShuffleOrderAndStopsAtItsEndWithoutRepeat() {
		host.service(AudioService.class).setPlaylist(null);
		click(R.id.indicator_shuffle_box);
		Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			click(R.id.next);
			visited.add(screen.playlist.getCurrentIndex());
		}
		// Three nexts in shuffle mode reach each of the three tracks once.
		assertEquals(3, visited.size());
		int last = screen.playlist.getCurrentIndex();
		click(R.id.next);
		// With repeat off, next at the shuffle's end leaves the index where it was.
		assertEquals(last, screen.playlist.getCurrentIndex());
	}

	@Test
	public void itemsParcelWholeAndIndexesOutOfRangeAreRefused() {
		AudioItem item = new AudioItem("http://h/a.mp3", "T", "A", "C", "D", "Desc", AudioSourceType.REMOTE_FILE);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so the read starts at the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSame(item, copy));
		assertEquals("A C D Desc", copy.getArtist() + " " + copy.getComposer() + " " + copy.getConductor() + " " + copy.getDescription());
		// The parcelled item matches its copy but not a different playlist item.
		assertFalse(AudioItem.isSame(item, screen.playlist.getItem(0)));

		screen.playlist.setCurrentIndex(1);
		screen.playlist.setCurrentIndex(3);
		// Index 3 is past the three tracks and is ignored, so the index stays 1.
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertNull(screen.playlist.getItem(-1));
		assertNull(screen.playlist.getItemUri(3));
	}
}
