// Stand-in for HockeyApp's UpdateManager: registering only logs; no update check is made.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class UpdateManager {
	public static void register(Activity activity, String appIdentifier) {
		Log.d("UpdateManager", "register " + appIdentifier);
	}
}
