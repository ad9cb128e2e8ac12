/*
 * Drives playback the way a user would, tapping rows, clicking buttons and choosing menu items,
 * then reads the result from both the screen's views and the AudioService instance AppHost keeps.
 * Time moves only through advance, which runs the main looper's clock forward and then pumps
 * started intents to the service, so ShadowMediaPlayer's fixed five-second track reaches its end
 * or a scheduled error on demand. Each test opens the screen in open and closes it in close,
 * waiting for the playlist save.
 */
package seven.portugal.music.sh;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playback from the screen through AudioService: a row's tap, play and pause, prev and next, stop,
 * seeking, and the track-end rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * One second past the track's length, so advancing by END is sure to reach the track's end.
	 */
	private static final int END = AppHost.DURATION + 1000;
	private final AppHost host = new AppHost();
	private Audio45423 a;
	private AudioService s;
	/**
	 * Filled once by onCreateOptionsMenu in open; select looks its items up here.
	 */
	private final MenuBuilder menu = new MenuBuilder(host.app);

	@Before
	public void open() {
		a = host.start();
		s = host.service(AudioService.class);
		a.onCreateOptionsMenu(menu);
	}

	@After
	public void close() {
		host.stop();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		tap(1);
		assertSame(a.playlist.getItem(1), s.getCurrentItem());
		assertEquals(PlayState.Playing, s.getPlayState());
		assertEquals("Harbour Walk", text(R.id.track_title));
		assertEquals(VISIBLE, visibility(R.id.pause));
		assertEquals(GONE, visibility(R.id.play));
		SeekBar bar = (SeekBar)a.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		// The max is the duration the shadow media info reports, 5000 ms, shown as "0:05".
		assertEquals(AppHost.DURATION, bar.getMax());
		assertEquals("0:05", text(R.id.time_total));
		advance(2100);
		// 2100 ms of playing shows as whole seconds, "0:02".
		assertEquals("0:02", text(R.id.time_current));
		// The current track's row is drawn apart from the others.
		assertNotEquals(rowColor(0), rowColor(1));
		assertEquals(rowColor(0), rowColor(2));
	}

	@Test
	public void pauseAndPlayButtons() {
		tap(1);
		advance(1000);
		click(R.id.pause);
		assertEquals(PlayState.Paused, s.getPlayState());
		assertEquals(VISIBLE, visibility(R.id.play));
		int at = s.getPosition();
		// While paused the current time blinks.
		advance(500);
		assertEquals(at, s.getPosition());
		// Half a second after pausing the current time is in its hidden phase.
		assertEquals(INVISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		assertEquals(PlayState.Playing, s.getPlayState());
		assertEquals(VISIBLE, visibility(R.id.pause));
		assertEquals(VISIBLE, visibility(R.id.time_current));
		advance(500);
		assertTrue(s.getPosition() > at);
	}

	@Test
	public void nextAndPrevChangeTheServicesTrack() {
		tap(1);
		click(R.id.next);
		assertSame(a.playlist.getItem(2), s.getCurrentItem());
		assertEquals("Evening Bells", text(R.id.track_title));
		assertEquals(PlayState.Playing, s.getPlayState());
		click(R.id.prev);
		assertSame(a.playlist.getItem(1), s.getCurrentItem());
		assertEquals("Harbour Walk", text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenu() {
		tap(1);
		advance(1500);
		select(R.id.stop);
		assertEquals(PlayState.Stopped, s.getPlayState());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(VISIBLE, visibility(R.id.play));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(1);
		SeekBar bar = (SeekBar)a.findViewById(R.id.seekbar);
		// The drag runs from a quarter to three quarters of the bar's width at half its height,
		// all events sharing one timestamp.
		int y = bar.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 4, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4, y, 0));
		host.pump();
		// Three quarters of 5000 ms is about 3750, so the service's position lands past 3000 and
		// shows as "0:03"; it must match the bar's progress within 50 ms.
		assertTrue(s.getPosition() > 3000);
		assertEquals(bar.getProgress(), s.getPosition(), 50);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		tap(2);
		// Row 2 is the last track; with repeat off, its end stops playback and clears the title.
		advance(END);
		assertEquals(PlayState.Stopped, s.getPlayState());
		assertEquals("", text(R.id.track_title));
		tap(2);
		select(R.id.repeat_mode_single);
		advance(END);
		assertSame(a.playlist.getItem(2), s.getCurrentItem());
		assertEquals(PlayState.Playing, s.getPlayState());
		// With repeat single the same track starts again, so its position is back under the track
		// length.
		assertTrue(s.getPosition() < AppHost.DURATION);
		select(R.id.repeat_mode_all);
		advance(AppHost.DURATION);
		// With repeat all the last track's end wraps round to row 0.
		assertSame(a.playlist.getItem(0), s.getCurrentItem());
		assertEquals(PlayState.Playing, s.getPlayState());
	}

	@Test
	public void trackEndFollowsShuffleOrder() {
		int[] order;
		// Reshuffle until the order's second track is not the list's next one.
		do {
			select(R.id.shuffle_mode_on);
			order = ReflectionHelpers.getField(a.playlist, "shuffleOrder");
		} while (order[1] == order[0] + 1);
		tap(order[0]);
		advance(END);
		assertSame(a.playlist.getItem(order[1]), s.getCurrentItem());
		assertEquals(PlayState.Playing, s.getPlayState());
	}

	@Test
	public void aMediaErrorStopsAndShowsTheMessage() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 0);
			// Schedules an error 1000 ms into the track; the 1500 ms advance below runs past it.
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		tap(1);
		advance(1500);
		assertEquals(PlayState.Stopped, s.getPlayState());
		assertEquals("Unable to play Harbour Walk.", text(R.id.track_title));
		assertEquals(VISIBLE, visibility(R.id.play));
	}

	@Test
	public void timesPastAMinuteAndAnHour() {
		assertEquals("1:05", TimeFormatter.format(65000));
		// 3725000 ms is 62 minutes and 5 seconds, and minutes are not split into hours.
		assertEquals("62:05", TimeFormatter.format(3725000));
	}

	private void tap(int row) {
		// The row index serves as both position and id of the click.
		a.getListView().performItemClick(a.getListView().getChildAt(row), row, row);
		host.pump();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.pump();
	}

	private void select(int id) {
		a.onOptionsItemSelected(menu.findItem(id));
		host.pump();
	}

	private void advance(int millis) {
		// Moves the main looper's clock forward, running everything due within that time, before
		// the service gets its intents.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}

	private String text(int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	private int rowColor(int row) {
		return ((TextView)a.getListView().getChildAt(row).findViewById(R.id.item_title)).getCurrentTextColor();
	}
}
