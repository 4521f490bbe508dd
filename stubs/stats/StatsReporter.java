/*
 * Stand-in for the maker's statistics client, whose service can't be had here. report() writes the
 * report it was handed as one log line and sends nothing.
 */
package stats;

import android.content.Context;
import android.util.Log;

public class StatsReporter {

	public StatsReporter(int setting) {
		// the real client's setting; the stand-in sends nothing, so it has no use for it
	}

	public void report(Context context, int appId, String screen, String packageName, String version, String referrer) {
		Log.i("StatsReporter", "app " + appId + ", screen " + screen + ", package " + packageName
				+ ", version " + version + ", referrer " + referrer);
	}
}
