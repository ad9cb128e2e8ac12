package seven.portugal.music.sh;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: AppHost does the host's part and opens Audio45423 with
 * Robolectric.buildActivity(Audio45423.class).setup(); this prints what the screen shows. It is
 * not named like a test, so `mvn -B test` leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void start() {
		Audio45423 screen = new AppHost().start();
		ListAdapter list = screen.getListAdapter();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getView(i, null, screen.getListView());
			System.out.println("Track " + (i + 1) + ": " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
		}
		View screenView = screen.getWindow().getDecorView();
		System.out.println("Title: " + text(screenView, R.id.track_title));
		System.out.println("Time: " + text(screenView, R.id.time_current) + " / " + text(screenView, R.id.time_total));
		System.out.println((screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause") + " is shown");
	}
}
