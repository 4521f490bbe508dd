/*
 * Runs on its own thread and posts each refresh() to the UI thread instead of calling it here.
 */
package refresh;

import cz.renvilin.whatismyipaddress.MainActivity;

/**
 * The app's one-second clock: once a second it runs the activity's refresh() on the UI thread,
 * and it ends once the activity is destroyed.
 */
public class RefreshTask implements Runnable {

	private final MainActivity activity;

	public RefreshTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(1000);
				// Checked after each sleep, so the loop ends up to a second after destroy; an
				// interrupt ends it sooner.
				if (activity.isDestroyed()) {
					return;
				}
				activity.runOnUiThread(activity::refresh);
			}
		} catch (InterruptedException e) {
			// the thread was stopped
		}
	}
}
