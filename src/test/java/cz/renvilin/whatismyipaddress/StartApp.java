/*
 * A single method runs everything in order. First the server and both properties, which the
 * activity reads when it loads, then Wi-Fi, then setup() through resume. After that come four
 * seconds of real ticks and the printing, and finally teardown of the activity before the server.
 */
package cz.renvilin.whatismyipaddress;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ipservice.IpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way the host does, on a simulated phone on Wi-Fi, with the IP service
 * stand-in behind both address settings; lets the refresh thread run and prints the screen.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		IpService service = new IpService();
		System.setProperty("ipv4.server", "http://127.0.0.1:" + service.getPort() + "/ip.php");
		System.setProperty("ipv6.server", "http://[::1]:" + service.getPort() + "/ip.php");
		MainActivityTest.onWifi(-58, 0x0101A8C0, 0x04040808); // DNS 192.168.1.1 and 8.8.4.4

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Forty rounds of 100 ms give the thread's one-second ticks real time to post, and
		// draining the looper each round runs what they posted.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < screen.getChildCount(); i++) {
			View view = screen.getChildAt(i);
			if (view instanceof TextView) {
				// Every printed view needs an id, since getResourceEntryName throws for a view
				// without one.
				String name = activity.getResources().getResourceEntryName(view.getId());
				System.out.println(name + ": " + ((TextView) view).getText() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
			}
		}
		controller.pause().stop().destroy();
		service.stop();
	}
}
