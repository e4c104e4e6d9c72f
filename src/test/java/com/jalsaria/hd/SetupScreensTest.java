/*
 * Opens setup screens that this build's UI keeps off, calling the same MainActivity or activity
 * methods their buttons call, and checks each against StandInDvr, StandInCamera or
 * StandInSearchDevice on loopback. Each device registers its stop in stops. tearDown runs those
 * stops after closing the shell and clearing the streamer.search.port property, which device()
 * sets so the search reaches the search device. connectDvr bookmarks a DVR, connects it and waits
 * for its ChannelView, which the relay, menu and event screens need before they open. sent()
 * checks the DVR's request log by prefix.
 */
package com.jalsaria.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvanex.nat.BookmarkChoose;
import com.garvanex.nat.CloudConnector;
import com.garvanex.nat.CloudDevice;
import com.garvanex.nat.CloudSiteEditor;
import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.BookmarkEditActivity;
import com.jalsaria.hd.droidguard.DVRMenuConfigActivity;
import com.jalsaria.hd.droidguard.DeviceSearchListActivity;
import com.jalsaria.hd.droidguard.EventListActivity;
import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.droidguard.NetworkSettingActivity;
import com.jalsaria.hd.droidguard.QuickConnectEditActivity;
import com.jalsaria.hd.droidguard.RelayoutActivity;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.shell.UserShell;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.stubs.dvr.StandInDvr;
import com.jalsaria.stubs.ipcam.StandInCamera;
import com.jalsaria.stubs.search.StandInSearchDevice;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DeviceSearchThread;
import com.jalsaria.view.ChannelView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens this build keeps off (device search, quick connect, network setup, relay outputs,
 * menu configuration, event filter, cloud sites), each started the way its caller starts it,
 * against the stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
	/**
	 * Runnables let camera, DVR and search-device stops be run alike, in start order.
	 */
	private final List<Runnable> stops = new ArrayList<Runnable>();
	private UserShell user;
	private MainActivity main;

	@Before
	public void setUp() {
		user = new UserShell(System.out);
		main = (MainActivity) user.start();
	}

	@After
	public void tearDown() throws Exception {
		// Cleared so a later test does not search a port whose device has been stopped.
		System.clearProperty("streamer.search.port");
		user.close();
		for (Runnable r : stops)
			r.run();
	}

	private StandInSearchDevice device(int cameraPort) throws Exception {
		// The last argument is the camera port the device reports; tests that need no camera pass
		// 0.
		StandInSearchDevice d = new StandInSearchDevice(0, "Lobby", "admin", "1234", cameraPort);
		d.start();
		stops.add(d::stop);
		// Set after start, so the property holds the port the device actually uses.
		System.setProperty("streamer.search.port", String.valueOf(d.getPort()));
		return d;
	}

	/** The search button of the title bar (shown for another OEM only) runs this. */
	private void search() {
		// The View argument is unused by this path, so null is passed; the refresh button becomes
		// enabled again once the search is done.
		main.onClickDeviceSearchBtn(null);
		user.settle(300);
		assertTrue(user.top() instanceof DeviceSearchListActivity);
		waitFor(() -> user.find("ds_list_refresh").isEnabled());
	}

	private StandInDvr connectDvr() throws Exception {
		StandInDvr dvr = new StandInDvr(0, "admin", "1234", 4);
		dvr.start();
		stops.add(dvr::stop);
		// Device type 0 here, where IPCamJobsTest bookmarks its camera as type 1.
		bookmarks().insert(new BookmarkData(0, "Shop", 0, "127.0.0.1", dvr.getPort(), "admin", "1234", 0, 0, "", 0));
		main.refreshListView();
		user.click("Shop");
		user.click("Connect");
		// A ChannelView in the first window means the connection is showing video.
		waitFor(() -> channel() != null);
		return dvr;
	}

	private BookmarkHelper bookmarks() {
		return ((AppSetting) main.getApplication()).getBookmarkHelp();
	}

	private ChannelView channel() {
		// Null until a connection puts a ChannelView into display_windows1.
		return UserShell.find(user.find("display_windows1"), ChannelView.class);
	}

	private void waitFor(BooleanSupplier done) {
		assertTrue(user.waitFor(done));
	}

	/**
	 * Matches by prefix, so trailing values such as THREAD_ID do not have to be known.
	 */
	private static boolean sent(StandInDvr dvr, String prefix) {
		for (String r : dvr.getRequests())
			if (r.startsWith("GET " + prefix))
				return true;
		return false;
	}

	private String text(String id) {
		return ((TextView) user.find(id)).getText().toString();
	}

	@Test
	public void searchFindsTheCameraAndQuickConnectConnectsIt() throws Exception {
		StandInCamera cam = new StandInCamera(0, "admin", "1234");
		cam.start();
		stops.add(cam::stop);
		StandInSearchDevice dev = device(cam.getPort());
		search();
		// The row is found by the MAC text, so the search reply has been listed.
		waitFor(() -> user.find("00:1A:2B:00:51:0C") != null);
		// Rows are labelled as name and IP on two lines.
		user.click("Lobby\n127.0.0.1");
		user.click("Quick Connect");
		assertTrue(user.top() instanceof QuickConnectEditActivity);
		// The port comes from the device's HTTP port, and the found address cannot be edited.
		assertEquals(String.valueOf(dev.getHttpPort()), text("qc_port"));
		assertFalse(user.find("qc_address").isEnabled());
		user.type("qc_user", "admin");
		user.click(main.getString(R.string.list_connect));
		waitFor(() -> channel() != null);
		assertTrue(user.top() == main);
		// The controller marks the link as a quick connect rather than a bookmark.
		assertTrue("connected as a quick connect", ((CustomRelativeLayout) user.find("display_windows1")).getController().isQuickConnect);
	}

	@Test
	public void searchRepliesMissingFieldsAreSkipped() throws Exception {
		DeviceSearchThread search = new DeviceSearchThread();
		// A reply with only six fields.
		search.onGetDeviceResponse("JalsaRia,02,IPCAM,CAM,Hall,127.0.0.5");
		// thirteen fields, the last (the note) empty
		search.onGetDeviceResponse("JalsaRia,02,IPCAM,CAM,Hall,127.0.0.5,80,255.255.255.0,127.0.0.1,127.0.0.1,00:1A:2B:00:51:0D,cam,");
		java.lang.reflect.Field found = DeviceSearchThread.class.getDeclaredField("searchedDevices");
		found.setAccessible(true);
		// The private list is read by reflection; only the complete reply was kept, so its size is
		// 1.
		assertEquals(1, ((List<?>) found.get(search)).size());
	}

	@Test
	public void aFoundDeviceIsBookmarkedAndMarked() throws Exception {
		device(0);
		search();
		waitFor(() -> user.find("00:1A:2B:00:51:0C") != null);
		// No check mark appears before the device is bookmarked.
		assertFalse(user.find("imagechecked") != null);
		user.click("Lobby\n127.0.0.1");
		user.click("Add to Bookmark");
		assertTrue(user.top() instanceof BookmarkEditActivity);
		assertEquals("Lobby", text("bookmark_name"));
		// The address found by the search is locked.
		assertFalse(user.find("bookmark_address").isEnabled());
		user.type("bookmark_user", "admin");
		user.type("bookmark_pwd", "1234");
		user.click("bm_editor_save");
		assertTrue(user.top() instanceof DeviceSearchListActivity);
		assertEquals(main.getString(R.string.Text_Create_Bookmark_Success), ShadowToast.getTextOfLatestToast());
		// The list marks the device once its bookmark exists.
		waitFor(() -> user.find("imagechecked") != null);
	}

	@Test
	public void backStopsARunningSearch() throws Exception {
		device(0);
		main.onClickDeviceSearchBtn(null);
		user.settle(100);
		DeviceSearchListActivity list = (DeviceSearchListActivity) user.top();
		java.lang.reflect.Field f = DeviceSearchListActivity.class.getDeclaredField("dsThread");
		f.setAccessible(true);
		// The private search thread is taken by reflection so the test can join it.
		Thread search = (Thread) f.get(list);
		user.click("ds_list_back");
		search.join(1000);
		// Joining for 1 s, under the search's 2 s, shows that back stopped it early.
		assertFalse("stopSearch ends the search before its 2 s are up", search.isAlive());
		assertTrue(user.top() == main);

		main.onClickDeviceSearchBtn(null);                            // and with the system back key
		user.settle(100);
		list = (DeviceSearchListActivity) user.top();
		search = (Thread) f.get(list);
		java.lang.reflect.Field lock = DeviceSearchListActivity.class.getDeclaredField("multicastlock");
		lock.setAccessible(true);
		// The multicast lock is read before back, so the test can check it is released afterwards.
		android.net.wifi.WifiManager.MulticastLock held = (android.net.wifi.WifiManager.MulticastLock) lock.get(list);
		user.back();
		search.join(1000);
		assertFalse(search.isAlive());
		assertFalse(held.isHeld());
		assertTrue(user.top() == main);
	}

	@Test
	public void networkSetupSignsInAndTheDeviceTakesTheSetting() throws Exception {
		StandInSearchDevice dev = device(0);
		search();
		user.click("Lobby\n127.0.0.1");
		user.click("Network Setup");
		user.type("auth_user", "admin");
		user.type("auth_pwd", "4321");
		user.click("OK");
		// A wrong password ends in the Text_Fail_Auth toast and leaves the list on top.
		waitFor(() -> main.getString(R.string.Text_Fail_Auth).equals(ShadowToast.getTextOfLatestToast()));

		user.click("Lobby\n127.0.0.1");
		user.click("Network Setup");
		user.type("auth_user", "admin");
		user.type("auth_pwd", "1234");
		user.click("OK");
		waitFor(() -> user.top() instanceof NetworkSettingActivity);
		// DHCP is on, so the IP field stays disabled until the box is cleared.
		assertTrue("the device runs DHCP", ((CheckBox) user.find("checkBox_dhcp")).isChecked());
		assertFalse(user.find("device_setting_ip").isEnabled());
		user.click("checkBox_dhcp");
		user.type("device_setting_ip", "127.0.0.9");
		user.click("device_setting_ok");
		assertTrue(user.top() instanceof DeviceSearchListActivity);
		assertEquals(main.getString(R.string.Text_SetIP_Success), ShadowToast.getTextOfLatestToast());
		// The device takes the new address and turns DHCP off.
		waitFor(() -> "127.0.0.9".equals(dev.getIp()));
		assertFalse(dev.isDhcp());

		user.click("ds_list_refresh");
		waitFor(() -> user.find("ds_list_refresh").isEnabled());
		// A refreshed search lists the device under its new address.
		assertNotNull("a new search finds it at its new address", user.find("Lobby\n127.0.0.9"));
	}

	@Test
	public void relayOutputsAreReadAndSwitched() throws Exception {
		StandInDvr dvr = connectDvr();
		main.onClickRelayout(null);
		// First the screen opens, then its relay rows arrive from the DVR.
		waitFor(() -> user.top() instanceof RelayoutActivity);
		waitFor(() -> user.find("Relayout A") != null);
		assertNotNull(user.find("Relayout B"));
		user.find("relay_toggle").performClick();
		// Switching the first relay sends RELAYOUT[0]=1.
		waitFor(() -> sent(dvr, "/RelayOut.set?RELAYOUT[0]=1&THREAD_ID="));
		user.click(main.getString(R.string.Btn_Back));
		assertTrue(user.top() == main);
		main.onClickRelayout(null);
		waitFor(() -> user.top() instanceof RelayoutActivity);
		// Reopening passes the relay states as an extra, with the first now on.
		assertEquals("[1, 0]", user.top().getIntent().getSerializableExtra("relayout").toString());
	}

	@Test
	public void menuConfigurationShowsTheTreeAndSetsAnOption() throws Exception {
		StandInDvr dvr = connectDvr();
		main.onClickConfiguration(null);
		waitFor(() -> user.top() instanceof DVRMenuConfigActivity);
		// Opening the menu first sends showch with every channel set to 0.
		assertTrue(sent(dvr, "/showch.set?ch1=0&ch2=0&ch3=0&ch4=0&"));
		assertNotNull(user.find("System Setup"));
		user.click("Camera Setup");
		user.click("CH 2");
		// Fields are found by their current text, so "Cam2" is replaced with "Gate".
		user.type("Cam2", "Gate");
		user.click("menuconfig_submit");
		waitFor(() -> user.find("Update complete.") != null);
		// CH 2 is sent as Title[1]; the index counts from zero.
		assertTrue(sent(dvr, "/auth/config.set?Title[1]=Gate&THREAD_ID="));
		user.click("OK");
		assertTrue(user.top() == main);

		main.onClickConfiguration(null);
		waitFor(() -> user.top() instanceof DVRMenuConfigActivity);
		user.click("System Setup");
		assertNotNull(user.find("Auto Logout(0-60)"));
		user.type("5", "61");
		user.click("menuconfig_submit");
		// The 0-60 range shown in the label is checked on the device side of the app before any
		// request goes out, so 61 is refused.
		assertNotNull("out of range is refused before sending", user.find("the input for Auto Logout = 61 is out of range"));
		user.back();                                                  // the message, with no waiting dialog left under it
		assertNull(user.dialog());
		// 99999999999 gets the not-a-whole-number message rather than the range message.
		user.type("61", "99999999999");
		user.click("menuconfig_submit");
		assertNotNull(user.find("the input for Auto Logout = 99999999999 is not a whole number"));
		user.back();
		// The second back leaves the page, and reopening CH 2 reads back the stored title.
		user.back();                                                  // the page
		user.click("Camera Setup");
		user.click("CH 2");
		assertNotNull("the DVR kept the new title", user.find("Gate"));
	}

	@Test
	public void menuConfigurationSendsTheTimeOptionsInSeconds() throws Exception {
		StandInDvr dvr = connectDvr();
		main.onClickConfiguration(null);
		waitFor(() -> user.top() instanceof DVRMenuConfigActivity);
		user.click("Time Setup");
		user.type("3", "4");                                          // the DST month, March to April
		Spinner day = UserShell.find(user.find("config_setup"), Spinner.class);
		// 176400 s is 2 days and 3600 s, so counted from Thursday 00:00 it falls on Saturday.
		assertEquals("176400 s from Thursday 00:00", "Sat", day.getSelectedItem());
		for (int i = 0; i < day.getCount(); i++)
			if ("Thu".equals(day.getItemAtPosition(i)))
				day.setSelection(i);
		// With Thu chosen, the two days drop out and Weekly_Backup is sent as 3600.
		user.click("menuconfig_submit");
		waitFor(() -> user.find("Update complete.") != null);
		// the date is left as it was, so it is not sent
		assertTrue(sent(dvr, "/auth/config.set?DST_Start=2067&Weekly_Backup=3600&THREAD_ID="));
	}

	@Test
	public void menuConfigurationGoesBackToTheExceptionList() throws Exception {
		connectDvr();
		main.onClickConfiguration(null);
		waitFor(() -> user.top() instanceof DVRMenuConfigActivity);
		user.click("Exception Setup");
		user.click("Exception No.1");
		user.back();
		user.click("Exception No.2");
		// The field "7" belongs to exception 2's form, so the second entry opened its own page.
		assertNotNull("the form of exception 2", user.find("7"));
		user.back();
		// Back from a form goes to the exception list, not to the top of the menu.
		assertNotNull("back shows the exception list again", user.find("Exception No.1"));
	}

	@Test
	public void eventFilterAsksTheDvrForTheChosenEvents() throws Exception {
		StandInDvr dvr = connectDvr();
		main.onClickEventBtn(null);
		waitFor(() -> user.top() instanceof EventListActivity);
		((EventListActivity) user.top()).onClickEventFilter(null);
		waitFor(() -> user.find("EventFilter_ChannelCheck") != null);
		user.click("EventFilter_ChannelCheck");
		user.click("EventFilter_CHBtn");
		user.click("CH 2");
		user.click("EventFilter_TypeCheck");
		user.click("EventFilter_RadioAlarm");
		assertEquals("CH 2", text("EventFilter_CHBtn"));
		user.click("OK");
		// CH 2 is sent as CH=1 counting from zero, and the alarm choice as Type=3.
		waitFor(() -> sent(dvr, "/event.get?START&CH=1&Type=3&THREAD_ID="));
		ListView list = (ListView) user.find("eventlist");
		// events 2 and 14 of the DVR's log are the alarm events of channel 2
		waitFor(() -> list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++)
			assertEquals("CH 2", ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.event_ch)).getText());
	}

	@Test
	public void cloudSiteIsSavedAndItsDeviceListNeedsACloudAddress() {
		// MainActivity.onClickAddBtn starts BookmarkChoose this way for the cloud builds
		main.startActivityForResult(new Intent(main, BookmarkChoose.class), 0);
		user.settle(300);
		assertTrue(user.top() instanceof BookmarkChoose);
		assertNotNull(user.find(main.getString(R.string.Text_Cloud_AVERTX)));
		user.click("btn_cloud");
		assertTrue(user.top() instanceof CloudSiteEditor);
		assertNotNull(user.find("create_account_view"));
		// a field left empty is asked for and the editor stays
		user.click(main.getString(R.string.Btn_Save));
		assertNotNull(user.find(main.getString(R.string.Text_Empty_Field)));
		user.click(main.getString(R.string.Btn_OK));
		assertTrue(user.top() instanceof CloudSiteEditor);
		user.type("cloud_name", "Home");
		user.type("cloud_email", "me@example.com");
		user.type("cloud_pw", "secret");
		user.click(main.getString(R.string.Btn_Save));
		assertTrue(user.top() == main);
		assertEquals(main.getString(R.string.Text_Create_Bookmark_Success), ShadowToast.getTextOfLatestToast());
		android.database.Cursor c = bookmarks().getAll();
		assertTrue(c.moveToLast());
		BookmarkData site = bookmarks().getBookmarkFromCursor(c);
		assertEquals("Home", site.getName());
		// The cloud site is saved as device type 9, with the email in the username.
		assertEquals(9, site.getDeviceType());
		assertEquals("me@example.com", site.getUsername());

		main.onClickEdit(site);
		user.settle(300);
		assertTrue(user.top() instanceof CloudSiteEditor);
		assertEquals("me@example.com", text("cloud_email"));
		// The account-creation view is shown only for a new site, not when editing.
		assertTrue(user.find("create_account_view") == null);

		user.back();
		waitFor(() -> user.top() == main);
		// Connecting it starts CloudDeviceList (DVRPlayerController.login), whose first request needs
		// the cloud host that OEM type 0 does not set.
		user.click("Home");
		try {
			user.click("Connect");
			// Reached only if Connect throws nothing.
			fail("OEM type 0 has no cloud address");
		} catch (IllegalArgumentException e) {
			assertEquals("Host name may not be null", e.getMessage());
			// Frame 1 of the stack lies in CloudConnector, so the throw came from a call it made.
			assertTrue(e.getStackTrace()[1].getClassName().equals(CloudConnector.class.getName()));
		}
	}

	@Test
	public void aDeviceLoginTheCloudDoesNotAnswerIsReported() throws Exception {
		BlockingQueue<String> calls = new ArrayBlockingQueue<String>(8);
		CloudConnector connector = new CloudConnector();
		// A type 9 site with an empty address, like the one the editor saves.
		connector.setSite(0, new BookmarkData(0, "Home", 9, "", 0, "me@example.com", "secret", 0, 0, "", 0));
		// nothing listens on this cloud address's port 443
		String cloud = CloudConnector.sCloudURL;
		// The static URL is swapped for this test and restored in finally, so other tests keep the
		// original.
		CloudConnector.sCloudURL = "127.0.0.1";
		try {
			connector.loginCloudServerViaDeviceID(new CloudDevice(), (CloudConnector.ICloudConnectCallback) Proxy.newProxyInstance(
					getClass().getClassLoader(), new Class<?>[] {CloudConnector.ICloudConnectCallback.class}, (p, m, a) -> calls.add(m.getName())));
			// The first callback within 20 s must be onGetDetailFailed.
			assertEquals("onGetDetailFailed", calls.poll(20, TimeUnit.SECONDS));
		} finally {
			CloudConnector.sCloudURL = cloud;
		}
	}
}
