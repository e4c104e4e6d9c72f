/*
 * Runs the app as a user would, through UserShell on MainActivity, against a four-channel
 * StandInDvr that is started before and stopped after each test. addSite fills and saves the
 * bookmark editor, sent() searches the DVR's request log by target prefix, and firstChannel()
 * waits for a ChannelView inside a numbered display window. The tests cover bookmark editing,
 * login outcomes, connecting by list or drag, notifications, disconnecting and screen-off, and a
 * controller reply that arrives after the controller is gone.
 */
package com.jalsaria.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import com.jalsaria.hd.contollers.DVRPlayerController;
import com.jalsaria.hd.droidguard.BookmarkEditActivity;
import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.droidguard.PBTimeSelectorActivity;
import com.jalsaria.hd.shell.UserShell;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.stubs.dvr.StandInDvr;
import com.jalsaria.view.ChannelView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bookmarks, DVR connect and live view, and disconnect, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DvrJobsTest {
	private StandInDvr dvr;
	private UserShell user;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		dvr = new StandInDvr(0, "admin", "1234", 4);
		dvr.start();
		user = new UserShell(System.out);
		// The launched MainActivity, used for string resources and to check that the editor hands
		// control back to it.
		main = user.start();
	}

	@After
	public void tearDown() throws Exception {
		user.close();
		dvr.stop();
	}

	private void addSite(String name, String password) {
		user.click("add_button");
		assertTrue(user.top() instanceof BookmarkEditActivity);
		user.type("bookmark_name", name);
		user.type("bookmark_address", "127.0.0.1");
		user.type("bookmark_port", String.valueOf(dvr.getPort()));
		user.type("bookmark_user", "admin");
		user.type("bookmark_pwd", password);
		user.click("bm_editor_save");
		// A saved bookmark closes the editor and returns to MainActivity.
		assertEquals(main, user.top());
	}

	private boolean sent(String prefix) {
		List<String> requests = dvr.getRequests();
		for (String r : requests)
			if (r.startsWith("GET " + prefix))
				return true;
		return false;
	}

	private ChannelView firstChannel(int window) {
		CustomRelativeLayout w = (CustomRelativeLayout) user.find("display_windows" + window);
		// The wait's result is ignored, so a window that never connects yields null for the caller
		// to assert on.
		user.waitFor(() -> UserShell.find(w, ChannelView.class) != null);
		return UserShell.find(w, ChannelView.class);
	}

	@Test
	public void addEditAndDeleteASite() {
		addSite("Shop", "1234");
		assertNotNull(user.find("Shop"));
		// Push registration after saving is asynchronous, so the test gives it 500 ms.
		user.settle(500);
		assertTrue("saving registers for push", sent("/regPNS.set?"));

		user.click("Shop");
		// The row's menu items are found by their label text.
		user.click(main.getString(com.jalsaria.hd.droidguard.ui.R.string.list_edit));
		user.type("bookmark_name", "Office");
		user.click("bm_editor_save");
		assertNotNull(user.find("Office"));
		assertNull(user.find("Shop"));

		user.click("Office");
		user.click(main.getString(com.jalsaria.hd.droidguard.ui.R.string.list_delete));
		user.click(main.getString(android.R.string.yes));
		assertNull(user.find("Office"));
	}

	@Test
	public void anEmptyFieldIsRefusedWithTheCodesMessage() {
		user.click("add_button");
		user.type("bookmark_name", "Shop");
		user.click("bm_editor_save");
		assertTrue(user.top() instanceof BookmarkEditActivity);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(com.jalsaria.hd.droidguard.ui.R.string.Text_Empty_Field),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void connectShowsLiveFramesAndTheThumbnail() throws Exception {
		addSite("Shop", "1234");
		user.click("Shop");
		user.click(main.getString(com.jalsaria.hd.droidguard.ui.R.string.list_connect));
		ChannelView channel = firstChannel(1);
		assertNotNull("channel views built after login", channel);
		assertTrue(sent("/auth/login") && sent("/video.vdo?action=live"));
		// The site's thumbnail file carries the number 1 in its name.
		File thumb = main.getFileStreamPath("site_1.png");
		user.waitFor(() -> thumb.exists());
		assertTrue("a first frame was decoded and saved as the site's thumbnail", thumb.exists());
		assertNotNull(user.find("Cam1"));
		View title = user.find("Cam1");
		// The title strip's measured height must equal the height set in its layout params.
		assertEquals("the title strip has its fixed height", title.getLayoutParams().height, title.getHeight());
	}

	@Test
	public void aNotificationWithoutATimeLeavesPlaybackToTheUser() {
		addSite("Shop", "1234");
		// Pushes an event for the site's host with empty time fields, so tapping it leads to a
		// live connection and the playback button opens the time selector.
		user.push("127.0.0.1", "", "", "Motion");
		user.tapNotification(main.getSystemService(NotificationManager.class).getActiveNotifications()[0].getId());
		user.click("Shop");
		user.click(main.getString(com.jalsaria.hd.droidguard.ui.R.string.list_connect));
		assertNotNull(firstChannel(1));
		user.click("playbackBtn");
		assertTrue(user.waitFor(() -> user.top() instanceof PBTimeSelectorActivity));
	}

	@Test
	public void aReplyForAControllerAlreadyDroppedIsLeftAlone() {
		DVRPlayerController controller = new DVRPlayerController(main, null, 0);
		WeakReference<DVRPlayerController> dropped = new WeakReference<DVRPlayerController>(controller);
		// Queues a failed-login reply on a controller built with a null view, then drops the only
		// strong reference.
		controller.onLoginFailed(0);
		controller = null;
		// Runs up to 20 collections, until the weak reference clears.
		for (int i = 0; i < 20 && dropped.get() != null; i++)
			System.gc();
		assertNull(dropped.get());
		// Lets the queued reply run after the controller is gone; the test passes when nothing
		// throws.
		user.settle(100);
	}

	@Test
	public void aWrongPasswordShowsTheLoginFailure() {
		addSite("Shop", "wrong");
		user.click("Shop");
		user.click(main.getString(com.jalsaria.hd.droidguard.ui.R.string.list_connect));
		// The login error text comes from the other R class, in the droidguard package.
		user.waitFor(() -> user.find(main.getString(com.jalsaria.droidguard.R.string.Text_err_msg_7)) != null);
		assertNotNull(user.find(main.getString(com.jalsaria.droidguard.R.string.Text_err_msg_7)));
		// A failed login builds no channel views.
		assertNull(UserShell.find(user.find("display_windows1"), ChannelView.class));
	}

	@Test
	public void dragConnectsIntoTheChosenWindowAndDisconnectKicksTheSession() {
		addSite("Shop", "1234");
		// Dropping the row on window 3 connects there only, and window 1 stays empty.
		user.drag("Shop", "display_windows3");
		assertNotNull(firstChannel(3));
		assertNull(UserShell.find(user.find("display_windows1"), ChannelView.class));

		user.click("disconnectBtn");
		user.click(main.getString(com.jalsaria.hd.droidguard.ui.R.string.Btn_OK));
		// Disconnect, once confirmed, ends the session on the DVR with Forcekick.set?ITSELF.
		user.waitFor(() -> sent("/Forcekick.set?ITSELF"));
		assertTrue(sent("/Forcekick.set?ITSELF"));
	}

	@Test
	public void screenOffDisconnectsEveryWindow() {
		addSite("Shop", "1234");
		user.click("Shop");
		user.click(main.getString(com.jalsaria.hd.droidguard.ui.R.string.list_connect));
		assertNotNull(firstChannel(1));
		// Turning the screen off sends the same kick and finishes MainActivity.
		user.screenOff();
		user.waitFor(() -> sent("/Forcekick.set?ITSELF"));
		assertTrue(sent("/Forcekick.set?ITSELF"));
		assertTrue(main.isFinishing());
	}
}
