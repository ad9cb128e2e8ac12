package seven.portugal.music.sh;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;

/**
 * Static helpers for the screens' action bar: the theme a screen runs with, its parent for Up
 * navigation as declared in the manifest, the Home-as-up switch and the app's name.
 */
public final class ActionBarUtils {

	private static final String DASHBOARD_CLASS_NAME = "seven.portugal.music.sh.Dashboard_000";

	private ActionBarUtils() {
	}

	/**
	 * The theme resource id the screen runs with: an activity's own theme, or the application
	 * theme when the activity declares none (or a plain Context is given).
	 */
	public static int getActionBarTheme(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			try {
				// getThemeResource falls back to the application theme by itself.
				return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// Not in the manifest: use the application theme below.
			}
		}
		return context.getApplicationInfo().theme;
	}

	/**
	 * The class of the screen's parent for Up navigation, read from the manifest
	 * (parentActivityName or the support library's PARENT_ACTIVITY meta-data). Null when no
	 * parent is declared or the declared class does not exist in this app.
	 */
	public static Class<?> getUpClass(Activity activity) {
		String parentName = NavUtils.getParentActivityName(activity);
		if (parentName == null) {
			return null;
		}
		try {
			return Class.forName(parentName);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Shows or hides the Up caret on the home icon and makes the icon clickable to match.
	 */
	public static void setDisplayHomeAsUp(ActionBar actionBar, boolean enabled) {
		actionBar.setDisplayHomeAsUpEnabled(enabled);
		actionBar.setHomeButtonEnabled(enabled);
	}

	/**
	 * Whether a declared parent class name is only a placeholder, that is a class that does not
	 * exist in this app, so the caller has to ask getUpClass for the real parent.
	 */
	public static boolean isPlaceholderParent(String className) {
		try {
			Class.forName(className);
			return false;
		} catch (ClassNotFoundException e) {
			return true;
		}
	}

	/**
	 * Whether the app has the dashboard screen; looked up by name, as it is not part of every app.
	 */
	public static boolean hasDashboard() {
		return !isPlaceholderParent(DASHBOARD_CLASS_NAME);
	}

	/**
	 * The app's label from the manifest. The theme does not change the label; callers pass the
	 * screen's theme as they hold it.
	 */
	public static String getAppName(Context context, int theme) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
