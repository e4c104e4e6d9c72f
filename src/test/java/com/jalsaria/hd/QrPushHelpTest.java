/*
 * Checks the QR scanner, push and help flows through UserShell against StandInDvr devices on
 * loopback, then the rules a scanned code has to meet. startApp starts one device and the app.
 * dvr() starts more devices and records each in dvrs, so stopDvrs stops them all after the shell
 * closes. A device code is shown in scanText, the app asks the device for its MAC, and the scan
 * button carries address, port, user and password into BookmarkEditActivity. Codes that break the
 * format raise the Text_Wrong_QRcode dialog, which assertWrongQr checks and closes.
 */
package com.jalsaria.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.jalsaria.constants.MyApp;
import com.jalsaria.hd.droidguard.BookmarkEditActivity;
import com.jalsaria.hd.droidguard.HelpActivity;
import com.jalsaria.hd.droidguard.QRcodeScanActivity;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.shell.UserShell;
import com.jalsaria.stubs.dvr.StandInDvr;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QR scan into a bookmark, push registration and notifications, the help screen; then the QR code rules. */
@RunWith(RobolectricTestRunner.class)
public class QrPushHelpTest {

	private final List<StandInDvr> dvrs = new ArrayList<StandInDvr>();
	private StandInDvr dvr;
	private UserShell user;
	private Activity main;

	@Before
	public void startApp() throws Exception {
		dvr = dvr("admin", "1234");
		user = new UserShell(System.out);
		main = user.start();
	}

	@After
	public void stopDvrs() throws Exception {
		user.close();
		for (StandInDvr d : dvrs)
			d.stop();
	}

	private StandInDvr dvr(String name, String password) throws Exception {
		StandInDvr d = new StandInDvr(0, name, password, 1);
		d.start();
		dvrs.add(d);
		return d;
	}

	private String text(String id) {
		return ((TextView) user.find(id)).getText().toString();
	}

	/** Lets the app and the device work until ok holds (at most 20 s). */
	private void waitFor(BooleanSupplier ok) {
		// Asserts on the result, so a 20 s timeout fails the test instead of letting it go on.
		assertTrue(user.waitFor(ok));
	}

	private void openScanner() {
		user.click("add_button");
		user.click("bm_editor_qrcode");
		// The scanner is reached through the bookmark editor's QR button.
		assertTrue(user.top() instanceof QRcodeScanActivity);
	}

	@Test
	public void scanningTheDevicesQrCodeFillsTheBookmarkForm() {
		openScanner();
		user.showQr(dvr.getQrText());
		// scanText shows only the scheme, host and port part of the scanned code.
		assertEquals("http://127.0.0.1:" + dvr.getPort(), text("scanText"));
		user.click("scanButton");
		waitFor(() -> user.top() instanceof BookmarkEditActivity);

		assertEquals("127.0.0.1", text("bookmark_address"));
		assertEquals(String.valueOf(dvr.getPort()), text("bookmark_port"));
		assertEquals("admin", text("bookmark_user"));
		assertEquals("1234", text("bookmark_pwd"));
		// The MAC request proves the scan asked the device before the form was filled.
		assertTrue(dvr.getRequests().contains("GET /info.get?MAC HTTP/1.1"));
	}

	@Test
	public void theCameraScansAgainAfterTheScreenComesBack() {
		openScanner();
		// Another screen covers the scanner and back uncovers it; the scanner must read codes
		// again after that.
		user.top().startActivity(new Intent(user.top(), HelpActivity.class));
		user.settle(300);
		user.back();
		assertTrue(user.top() instanceof QRcodeScanActivity);
		user.showQr(dvr.getQrText());
		assertEquals("http://127.0.0.1:" + dvr.getPort(), text("scanText"));
	}

	@Test
	public void anAccountThatDoesNotDecodeStillGivesTheAddress() {
		openScanner();
		// The code's single path segment does not yield an account, but the host and port are
		// still valid.
		user.showQr("http://127.0.0.1:" + dvr.getPort() + "/YWRtaW4=");
		waitFor(() -> dvr.getRequests().contains("GET /info.get?MAC HTTP/1.1"));
		// Gives the device's reply time to arrive before the button is pressed.
		user.settle(300);
		user.click("scanButton");
		waitFor(() -> user.top() instanceof BookmarkEditActivity);
		assertEquals(String.valueOf(dvr.getPort()), text("bookmark_port"));
		// The port is filled while the user is left empty.
		assertEquals("", text("bookmark_user"));
	}

	@Test
	public void aDeviceThatFailsIsAskedOnceMoreAfterTheButton() throws Exception {
		List<String> asked = new CopyOnWriteArrayList<String>();
		// A raw server on a free loopback port stands in for a failing device; closing it ends the
		// accept loop through the exception caught below.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true)
						try (Socket s = server.accept()) {
							InputStream in = s.getInputStream();
							// Records the request line, then reads header lines up to the blank
							// one.
							asked.add(StandInDvr.readLine(in));
							while (!StandInDvr.readLine(in).isEmpty())
								;
							// Every answer is a 500, and the first one is held back so the button
							// is pressed while that request is still open.
							Thread.sleep(asked.size() == 1 ? 2000 : 0);   // the first answer comes after the button
							s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
						}
				} catch (Exception e) {
					// the server is closed
				}
			}).start();
			openScanner();
			user.showQr("http://127.0.0.1:" + server.getLocalPort() + "/YWRtaW4=");
			user.click("scanButton");
			waitFor(() -> asked.size() >= 2);
			// A further second with no third request shows the device is asked exactly once more.
			user.settle(1000);
			assertEquals(2, asked.size());
			// No dialog is left over from either failure.
			assertNull(user.dialog());
		}
	}

	@Test
	public void pushRegistrationReachesTheDeviceAndATappedNotificationOpensTheMainScreen() {
		String regId = GCMRegistrar.getRegistrationId(main);
		// Registration gives a non-empty id, and MyApp keeps the same value.
		assertFalse(regId.isEmpty());
		assertEquals(regId, ((MyApp) main.getApplication()).getRegId());

		user.click("add_button");
		user.type("bookmark_name", "Shop");
		user.type("bookmark_address", "127.0.0.1");
		user.type("bookmark_port", String.valueOf(dvr.getPort()));
		user.type("bookmark_user", "admin");
		user.type("bookmark_pwd", "1234");
		// The notification box turns on push for this bookmark, which makes the app send regPNS to
		// the device.
		user.click("bookmark_notification");
		user.click("bm_editor_save");
		user.click("Shop");
		user.click(main.getString(R.string.list_connect));
		String reg = "GET /regPNS.set?ON&type=droidguard&IP=127.0.0.1&ID=" + regId + " HTTP/1.1";
		// sent on save and on connect
		waitFor(() -> dvr.getRequests().stream().filter(reg::equals).count() == 2);

		// Arguments are the address, channel 3, a time and the message; the title is built as
		// address @ CH3.
		user.push("127.0.0.1", "3", "1700000000", "Motion on CH3");
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		StatusBarNotification[] shown = nm.getActiveNotifications();
		assertEquals(1, shown.length);
		Notification n = shown[0].getNotification();
		assertEquals("127.0.0.1 @ CH3", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Motion on CH3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(main.getString(R.string.show_notification), n.tickerText.toString());
		// notifications() lists each one as "id: title | text".
		assertEquals("0: 127.0.0.1 @ CH3 | Motion on CH3\n", user.notifications());

		// Help goes on top first, so the tap has to bring back the main screen from below it.
		user.click(main.getString(R.string.Btn_Help));
		user.tapNotification(shown[0].getId());
		assertSame("the running main screen comes back with the message", main, user.top());
		assertEquals("127.0.0.1", main.getIntent().getStringExtra("address"));
		assertEquals("1700000000", main.getIntent().getStringExtra("time"));
		// Tapping the notification also clears it.
		assertEquals(0, nm.getActiveNotifications().length);
	}

	@Test
	public void helpOpensWithItsTextAndCloses() {
		user.click(main.getString(R.string.Btn_Help));
		assertTrue(user.top() instanceof HelpActivity);
		assertEquals("Help (Ver: 1.0)", user.top().getTitle().toString());
		// help_title is looked up by name, so the check does not rely on a field of R.
		assertNotNull(user.find(main.getString(main.getResources().getIdentifier("help_title", "string", main.getPackageName()))));
		user.back();
		assertSame(main, user.top());
	}

	// ---------------------------------------------------------------- QR code rules

	private void assertWrongQr(String qr) {
		user.showQr(qr);
		assertNotNull(qr, user.dialog());
		// The dialog's message view must hold the wrong-code text; the code itself is the
		// assertion message.
		assertEquals(qr, main.getString(R.string.Text_Wrong_QRcode),
				((TextView) user.dialog().findViewById(android.R.id.message)).getText().toString());
		user.click(main.getString(R.string.Btn_OK));
		assertNull(user.dialog());
	}

	@Test
	public void aCodeWhoseAccountHoldsASlashIsRejoinedAndDecoded() throws Exception {
		StandInDvr other = dvr("user", "abcd");
		// These credentials give a code with two path segments, so the account part holds a slash
		// that the app has to join back together.
		assertTrue(other.getQrText().matches("http://127\\.0\\.0\\.1:\\d+/[^/]+/[^/]+"));
		openScanner();
		user.showQr(other.getQrText());
		user.click("scanButton");
		waitFor(() -> user.top() instanceof BookmarkEditActivity);
		assertEquals(String.valueOf(other.getPort()), text("bookmark_port"));
		assertEquals("user", text("bookmark_user"));
		assertEquals("abcd", text("bookmark_pwd"));
	}

	@Test
	public void codesNotInTheDeviceFormatShowTheWrongQrMessage() {
		openScanner();
		assertWrongQr("hello");
		assertWrongQr("http://127.0.0.1:80");
		assertWrongQr("a://b://c/d");
		// the same code again is not read a second time
		user.showQr("a://b://c/d");
		assertNull(user.dialog());
		assertNull(user.find("scanButton"));
	}

	@Test
	public void theAddressNeedsExactlyOnePort() {
		openScanner();
		// No port, two ports and a non-numeric port are each refused.
		assertWrongQr("http://127.0.0.1/YWRtaW4=");
		assertWrongQr("http://127.0.0.1:80:81/YWRtaW4=");
		assertWrongQr("http://127.0.0.1:abc/YWRtaW4=");
		// None of the bad codes reached the device.
		assertFalse(dvr.getRequests().contains("GET /info.get?MAC HTTP/1.1"));
	}
}
