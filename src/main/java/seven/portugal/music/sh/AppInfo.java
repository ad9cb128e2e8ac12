package seven.portugal.music.sh;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app read from its package.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The manifest's versionName, or "" when it can't be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (versionName != null ? versionName : "");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
