// Stand-in for HockeyApp's CrashManager: registering only logs; no crash reports are looked for
// or sent.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {
	public static void register(Context context, String appIdentifier) {
		Log.d("CrashManager", "register " + appIdentifier);
	}
}
