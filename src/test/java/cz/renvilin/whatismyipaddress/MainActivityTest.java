/*
 * Robolectric tests drive MainActivity against the local IpService. setUp points both address
 * properties at it and makes AsyncTask work run inline. start() ends the refresh thread, so each
 * refresh() call in a test stands for one second's tick, and idle() drains the main looper to
 * deliver what was posted there. Connectivity and Wi-Fi are set up before start(), and tearDown
 * destroys whatever controller is left.
 */
package cz.renvilin.whatismyipaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ipservice.IpService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static IpService service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@BeforeClass
	public static void startService() throws Exception {
		service = new IpService();
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void setUp() {
		// Set before every test because some tests point these properties elsewhere, and system
		// properties outlast a test.
		System.setProperty("ipv4.server", "http://127.0.0.1:" + service.getPort() + "/ip.php");
		System.setProperty("ipv6.server", "http://[::1]:" + service.getPort() + "/ip.php");
		// Background work then runs at once on the calling thread, but the results are still
		// posted to the main looper, which is why tests call idle() before reading addresses.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Null when the test never started the activity or destroyed it itself; the rating test
		// also calls this between starts.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Starts the screen and stops its refresh thread, so that the test calls refresh() alone. */
	private MainActivity start() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.setup().get();
		// The interrupt ends RefreshTask's sleep and with it the loop, and the join waits for
		// that, so no tick can be posted behind the test's own refresh() calls.
		activity.refreshThread.interrupt();
		activity.refreshThread.join();
		return activity;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Connects the simulated device to the Wi-Fi network "HomeNet" with router 192.168.1.1. */
	static WifiManager onWifi(int rssi, int dns1, int dns2) {
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", "WIFI");
		ReflectionHelpers.setField(network, "mSubtypeName", "");
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setSSID("HomeNet");
		shadowOf(connection).setRssi(rssi);
		shadowOf(wifi).setConnectionInfo(connection);
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo keeps the first octet in the lowest byte: C0 A8 01 01, read from low to high,
		// is 192.168.1.1.
		dhcp.gateway = 0x0101A8C0; // 192.168.1.1
		dhcp.dns1 = dns1;
		dhcp.dns2 = dns2;
		shadowOf(wifi).setDhcpInfo(dhcp);
		return wifi;
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startShowsTheScreenAndRunsTheRefreshThread() throws Exception {
		onWifi(-60, 0, 0);
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.setup().get();
		assertTrue(activity.findViewById(R.id.signalGraph) instanceof GrafView);
		assertTrue(activity.findViewById(R.id.share).hasOnClickListeners());
		assertFalse(activity.findViewById(R.id.share).isClickable());
		assertTrue(activity.refreshThread.isAlive());
		// The only test that keeps the real thread: 1.5 s lets at least one tick post refresh(),
		// and idle() runs it.
		Thread.sleep(1500);
		idle();
		assertTrue(text(R.id.refresh).startsWith("Refresh ("));
		controller.pause().stop().destroy();
		controller = null;
		// The thread notices destroy only after its current sleep, so this waits with time to
		// spare.
		activity.refreshThread.join(3000);
		assertFalse(activity.refreshThread.isAlive());
	}

	@Test
	public void wifiShowsNetworkRouterAndDns() throws Exception {
		onWifi(-65, 0x0101A8C0, 0x08080808);
		start().refresh();
		assertEquals("WIFI (\"HomeNet\"): -65 dBm", text(R.id.netInfo));
		assertEquals("192.168.1.1", text(R.id.routerIP));
		assertEquals("192.168.1.1, 8.8.8.8", text(R.id.dns));
	}

	@Test
	public void aRouterAndDnsAbove127AreShown() throws Exception {
		onWifi(-65, 0xFE01A8C0, 0).getDhcpInfo().gateway = 0xFE01A8C0; // 192.168.1.254
		start().refresh();
		assertEquals("192.168.1.254", text(R.id.routerIP));
		assertEquals("192.168.1.254", text(R.id.dns));
	}

	@Test
	public void aLoneSecondDnsHasNoSeparator() throws Exception {
		onWifi(-65, 0, 0x08080808);
		start().refresh();
		assertEquals("8.8.8.8", text(R.id.dns));
	}

	@Test
	public void mobileNetworkRemovesTheGraph() throws Exception {
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(network, "mTypeName", "MOBILE");
		ReflectionHelpers.setField(network, "mSubtypeName", "LTE");
		shadowOf(network).setExtraInfo("internet");
		ReflectionHelpers.setField(network, "mIsRoaming", true);
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		start().refresh();
		assertEquals("MOBILE LTE (internet) - roaming", text(R.id.netInfo));
		assertEquals("not available", text(R.id.routerIP));
		assertEquals("not available", text(R.id.dns));
		// Off Wi-Fi the graph is taken out of the layout, and the second tick checks that refresh
		// still works without it.
		assertNull(activity.findViewById(R.id.signalGraph));
		activity.refresh();
		assertEquals("MOBILE LTE (internet) - roaming", text(R.id.netInfo));
	}

	@Test
	public void graphDrawsEachRefreshsSignal() throws Exception {
		WifiManager wifi = onWifi(-65, 0, 0);
		start().refresh();
		shadowOf(wifi.getConnectionInfo()).setRssi(-20);
		activity.refresh();
		GrafView graph = activity.findViewById(R.id.signalGraph);
		// A 600 by 100 layout makes each of the 60 bars 10 px wide and one percent one pixel, so
		// -65 and -20 dBm give tops of 65 and 20, and the second bar starts at 10.
		graph.layout(0, 0, 600, 100);
		Canvas canvas = new Canvas();
		graph.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(2, drawn.getRectPaintHistoryCount());
		assertEquals(65f, drawn.getDrawnRect(0).rect.top, 0.01);
		assertEquals(20f, drawn.getDrawnRect(1).rect.top, 0.01);
		assertEquals(10f, drawn.getDrawnRect(1).rect.left, 0.01);
	}

	@Test
	public void localAddressIsTheLastNonLoopbackIpv4() throws Exception {
		// The last non-loopback four-byte address of the host wins, and the value stays empty when
		// there is none.
		String expected = "";
		for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(iface.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
					expected = address.getHostAddress();
				}
			}
		}
		start().refresh();
		assertEquals(expected, text(R.id.ipLocal));
	}

	@Test
	public void countdownReloadsEvery300Seconds() throws Exception {
		start().refresh();
		// Trace: the first tick starts the load and shows --s. After the result arrives, ticks
		// count from 298 down to 0, and the tick after 0 clears the address and reloads, so a load
		// starts every 300 ticks.
		assertEquals("Refresh (--s)", text(R.id.refresh));
		idle();
		activity.refresh();
		assertEquals("Refresh (298s)", text(R.id.refresh));
		// A tick while paused leaves the countdown where it was, so paused time does not count.
		activity.paused = true;
		activity.refresh();
		assertEquals("Refresh (298s)", text(R.id.refresh));
		activity.paused = false;
		for (int i = 0; i < 298; i++) {
			activity.refresh();
		}
		assertEquals("Refresh (0s)", text(R.id.refresh));
		// The old address stays on screen until the reloading tick clears it.
		assertEquals("127.0.0.1", text(R.id.ipv4));
		activity.refresh();
		assertEquals("", text(R.id.ipv4));
		assertEquals("Refresh (--s)", text(R.id.refresh));
		idle();
		activity.refresh();
		assertEquals("Refresh (298s)", text(R.id.refresh));
	}

	@Test
	public void refreshButtonRestartsTheCountdownAndReloads() throws Exception {
		start().refresh();
		idle();
		activity.refresh();
		activity.refresh();
		// Two ticks after the load give 297. The click reloads at once, and the first tick after
		// the result shows 298 again.
		assertEquals("Refresh (297s)", text(R.id.refresh));
		activity.findViewById(R.id.refresh).performClick();
		assertEquals("", text(R.id.ipv4));
		assertEquals("Refresh (--s)", text(R.id.refresh));
		idle();
		assertEquals("127.0.0.1", text(R.id.ipv4));
		activity.refresh();
		assertEquals("Refresh (298s)", text(R.id.refresh));
	}

	@Test
	public void moreAsksBeforeOpeningTheWebPage() throws Exception {
		start().findViewById(R.id.more).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open the web page in your browser?", shadowOf(dialog).getMessage().toString());
		// Dialog button clicks go through the main looper, so idle() runs them before the
		// started-activity queue is read; the negative button starts nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(nextStarted());
		activity.findViewById(R.id.more).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent opened = nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.netspeed.example/#sp=ipand", opened.getDataString());
	}

	@Test
	public void menuOffersThreeItemsThatOpenStorePages() throws Exception {
		RoboMenu menu = new RoboMenu(context());
		start().onPrepareOptionsMenu(menu);
		// Items are looked up and clicked by id, not by position; the analyzer opens a market link
		// and the other two a web store page.
		assertEquals(3, menu.size());
		assertEquals("Ads: Wi-Fi analyzer", menu.findItem(2).getTitle().toString());
		assertEquals("Ads: Internet speed meter", menu.findItem(3).getTitle().toString());
		assertEquals("More apps", menu.findItem(1).getTitle().toString());
		shadowOf(activity).clickMenuItem(2);
		assertEquals("market://details?id=cz.renvilin.wifianalyzer", nextStarted().getDataString());
		shadowOf(activity).clickMenuItem(3);
		assertEquals("https://play.google.com/store/apps/details?id=net.meter.android", nextStarted().getDataString());
		shadowOf(activity).clickMenuItem(1);
		assertEquals("https://play.google.com/store/apps/developer?id=Renvilin", nextStarted().getDataString());
	}

	@Test
	@Config(qualifiers = "cs-rCZ")
	public void speedMeterInCzechiaIsAnotherApp() throws Exception {
		shadowOf(start()).clickMenuItem(3);
		assertEquals("https://play.google.com/store/apps/details?id=cz.renvilin.rychlost", nextStarted().getDataString());
	}

	@Test
	public void menuLaunchesAnInstalledApp() throws Exception {
		ComponentName analyzer = new ComponentName("info.wifianalyzer.pro", "info.wifianalyzer.pro.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity for this package makes it count as installed, so item 2
		// starts it instead of a store page.
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(analyzer);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(analyzer, launcher);
		shadowOf(start()).clickMenuItem(2);
		assertEquals(analyzer, nextStarted().getComponent());
	}

	@Test
	public void ratingIsRequestedOnceADayAfterTheFirstRun() throws Exception {
		SharedPreferences preferences = context().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		start();
		assertFalse(preferences.getBoolean("firstRun", true));
		assertEquals(activity.startTimeSeconds, preferences.getLong("firstRunUnixTime", 0));
		assertNull(activity.dialog);
		tearDown();
		// Times are set from the previous activity's start time, and the next start is a little
		// later. 86340 s leaves a minute below the 86400 s of a day, and 86401 s is just past it.
		preferences.edit().putLong("firstRunUnixTime", activity.startTimeSeconds - 86340).apply();
		assertNull(start().dialog);
		tearDown();
		preferences.edit().putLong("firstRunUnixTime", activity.startTimeSeconds - 86401).apply();
		assertTrue(start().dialog.isShowing());
		assertEquals("Rate this app", shadowOf(activity.dialog).getTitle().toString());
		// After the positive button opens the store page, a further start shows no dialog.
		activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=cz.renvilin.whatismyipaddress", nextStarted().getDataString());
		tearDown();
		assertNull(start().dialog);
	}

	@Test
	public void resumeReportsTheReferrer() throws Exception {
		start();
		// setup() runs through onResume, whose report StatsReporter logs as one line under its own
		// class name.
		assertEquals("app 26880, screen main, package cz.renvilin.whatismyipaddress, version 8.02, referrer referrer",
				ShadowLog.getLogsForTag("StatsReporter").get(0).msg);
	}

	@Test
	public void publicIpv4AndHostnameAreShownAndShareable() throws Exception {
		start().refresh();
		// The refresh button stays off while a load is under way and comes back once the result is
		// delivered.
		assertFalse(activity.findViewById(R.id.refresh).isClickable());
		idle();
		assertEquals("127.0.0.1", text(R.id.ipv4));
		// The server names the caller with getHostName, so the same lookup here gives the expected
		// text.
		assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), text(R.id.hostname));
		assertTrue(activity.findViewById(R.id.share).isClickable());
		assertTrue(activity.findViewById(R.id.refresh).isClickable());
	}

	@Test
	public void failedIpv4RequestLeavesSharingDisabled() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket gives a port with no listener, so the IPv4 request
		// fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("ipv4.server", "http://127.0.0.1:" + closedPort + "/ip.php");
		start().refresh();
		idle();
		assertEquals("", text(R.id.ipv4));
		assertFalse(activity.findViewById(R.id.share).isClickable());
		assertTrue(activity.findViewById(R.id.refresh).isClickable());
	}

	@Test
	public void publicIpv6IsShownAndAnIpv4AnswerHidesIt() throws Exception {
		start().refresh();
		idle();
		TextView ipv6 = activity.findViewById(R.id.ipv6);
		assertEquals("0:0:0:0:0:0:0:1", ipv6.getText().toString());
		assertEquals(View.VISIBLE, ipv6.getVisibility());
		// Pointing the IPv6 setting at the IPv4 listener makes it answer with an IPv4 address,
		// which the screen hides.
		System.setProperty("ipv6.server", "http://127.0.0.1:" + service.getPort() + "/ip.php");
		activity.findViewById(R.id.refresh).performClick();
		idle();
		assertEquals("", ipv6.getText().toString());
		assertEquals(View.GONE, ipv6.getVisibility());
	}

	@Test
	public void shareSendsBothAddresses() throws Exception {
		start().refresh();
		idle();
		activity.findViewById(R.id.share).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share the IP address via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My IP address", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My public IP address is 127.0.0.1 IPv6: 0:0:0:0:0:0:0:1 (sent from What is my IP address)",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
