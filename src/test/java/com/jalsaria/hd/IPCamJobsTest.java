/*
 * Drives MainActivity through UserShell against a StandInCamera on loopback to check the IP camera
 * paths: the ONVIF login chain into a stream, the dome (PTZ) buttons and presets, and the audio
 * and pause buttons. setUp starts a new camera and shell for each test, and tearDown closes the
 * shell before it stops the camera. connect adds a bookmark and taps through to a connection.
 * press and ptzLog read the camera's request log, cut down to PTZ commands, so a test can wait for
 * each touch's requests and then compare them. storePreset talks to the camera through
 * OnvifUtility alone, so a preset exists before the app connects.
 */
package com.jalsaria.hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.shell.UserShell;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.stubs.ipcam.StandInCamera;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.ipcam.OnvifUtility;
import com.jalsaria.view.ChannelView;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** IP camera jobs through MainActivity against the stand-in ONVIF camera: connect and watch, PTZ and presets, audio. */
@RunWith(RobolectricTestRunner.class)
public class IPCamJobsTest {
	/**
	 * Cast to AppSetting in connect to reach the bookmark store that the main list reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private StandInCamera cam;
	private UserShell shell;

	@Before
	public void setUp() throws Exception {
		// The credentials match connect("1234") and not connect("4321"), which is how the
		// wrong-password test gets its failure.
		cam = new StandInCamera(0, "admin", "1234");
		cam.start();
		shell = new UserShell(System.out);
		shell.start();
	}

	/** Disconnects as the app does (its timers and stream thread would outlive the test), then stops the camera. */
	@After
	public void tearDown() throws Exception {
		shell.close();
		cam.stop();
	}

	private CustomRelativeLayout window() {
		// The first display window of the top activity; its controller holds the connection, audio
		// and pause state that the tests assert on.
		return (CustomRelativeLayout) shell.top().findViewById(R.id.display_windows1);
	}

	/** Bookmarks the camera (device type 1, IP camera), taps its row and "Connect", and waits for the chain. */
	private void connect(String password) {
		((AppSetting) app).getBookmarkHelp()
				.insert(new BookmarkData(0, "Dome", 1, "127.0.0.1", cam.getPort(), "admin", password, 0, 0, "", 0));
		((MainActivity) shell.top()).refreshListView();
		// The row is found by the bookmark name "Dome", and the connect action by its label.
		shell.click("Dome");
		shell.click("Connect");
		// The Connecting text goes away both on the first frame and on failure, so each caller
		// checks which outcome it got.
		shell.waitFor(() -> shell.find(app.getString(R.string.Text_Connecting)) == null);
	}

	/** Touches a dome button and waits until the camera has the PTZ request count given and the app its reply. */
	private void press(String button, long holdMs, int requests) {
		shell.touch(button, holdMs);
		// Waits on a request count rather than a time. For example, the second press waits for 4:
		// the move and stop of the first press plus its own pair.
		shell.waitFor(() -> ptzLog().size() >= requests);
		// Gives the app time to take the Stop reply before the next press or assertion.
		shell.settle(200);
	}

	/** The PTZ requests the camera got, without their WS-Security note. */
	private List<String> ptzLog() {
		List<String> log = cam.getLog();
		// Keeps only the three PTZ verbs, so the login and RTSP lines drop out and the indexes
		// start at the first move.
		log.removeIf(e -> !e.matches("(ContinuousMove|Stop|GotoPreset) .*"));
		// Removing the auth note keeps the expected strings free of how each request was signed.
		log.replaceAll(e -> e.replace(" auth=wsse", ""));
		return log;
	}

	@Test
	public void connectShowsTheCameraAndKeepsItsThumbnail() throws Exception {
		connect("1234");
		assertNull("the Connecting dialog closes on the first frame", shell.dialog());
		// PLAY on profile_2 shows that the app streamed the URI the login chain reported for that
		// profile.
		assertTrue(cam.getLog().toString(), cam.getLog().contains("PLAY rtsp://127.0.0.1:" + cam.getStreamPort() + "/profile_2 user=admin"));
		ChannelView view = UserShell.find(window(), ChannelView.class);
		assertEquals(ChannelView.CODEC_MJPEG, view.getCodecType());
		// A frame less than 1 s old after the dialog closed shows the stream kept running.
		assertTrue("frames keep coming", System.currentTimeMillis() - view.getLastFrameTime() < 1000);
		// A non-empty site_1.png in the app's files is the thumbnail stored for the bookmark.
		assertTrue(app.getFileStreamPath("site_1.png").length() > 0);
		assertTrue(shell.find("showHideDomeBtn").isShown());
	}

	@Test
	public void wrongPasswordEndsInTheCheckSettingsMessage() {
		connect("4321");
		assertNotNull(shell.find(app.getString(R.string.Text_Check_Settings)));
		shell.click(app.getString(R.string.Btn_OK));
		assertNull(shell.dialog());
		assertTrue(!window().isConnected());
		// No PLAY request shows the failed login stopped the chain before any stream was opened.
		assertTrue(cam.getLog().toString(), cam.getLog().stream().noneMatch(e -> e.startsWith("PLAY")));
	}

	@Test
	public void domePanelMovesZoomsStopsAndGoesToAPreset() throws Exception {
		// Stored before connecting, while the camera is still at its start position, so GotoPreset
		// later brings every axis back to the zeros checked at the end.
		storePreset(3);
		connect("1234");
		shell.click("showHideDomeBtn");
		// Each press sends a move on touch-down and a stop on release, so the totals are 2, 4 and
		// 6. Pan and tilt run at 0.5, zoom at 1.0, and each Stop flags only the axis that moved.
		press("dome_right", 500, 2);
		press("dome_up", 500, 4);
		press("dome_zoomin", 500, 6);
		double[] p = cam.getPosition();
		assertTrue("pan " + p[0] + " tilt " + p[1] + " zoom " + p[2], p[0] > 0 && p[1] > 0 && p[2] > 0);
		assertEquals(List.of("ContinuousMove profile_2 pan=0.5 tilt=0.0 zoom=0.0", "Stop profile_2 panTilt=true zoom=false",
				"ContinuousMove profile_2 pan=0.0 tilt=0.5 zoom=0.0", "Stop profile_2 panTilt=true zoom=false",
				"ContinuousMove profile_2 pan=0.0 tilt=0.0 zoom=1.0", "Stop profile_2 panTilt=false zoom=true"), ptzLog());
		shell.settle(300);
		// Another 300 ms with no change in any axis shows the stops took effect.
		assertArrayEquals("stopped on release", p, cam.getPosition(), 1e-9);
		shell.click("show_preset_btn");
		shell.click("preset_3");
		// The seventh PTZ request sits at index 6, after the three move/stop pairs.
		shell.waitFor(() -> ptzLog().size() >= 7);
		assertEquals("GotoPreset profile_2 preset=3", ptzLog().get(6));
		// new double[3] is all zeros, the position saved by storePreset(3).
		assertArrayEquals(new double[3], cam.getPosition(), 1e-9);
	}

	@Test
	public void audioButtonTurnsTheCamerasSoundOnAndOff() {
		connect("1234");
		ImageButton audio = (ImageButton) shell.find("audioBtn");
		shell.click("audioBtn");
		// The shadow's resource id tells which drawable the button now shows.
		assertEquals(R.drawable.audio_on, shadowOf(audio.getDrawable()).getCreatedFromResId());
		assertTrue(window().getController().isAudioOn());
		shell.click("audioBtn");
		assertEquals(R.drawable.audio_off, shadowOf(audio.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTapReleasedBeforeTheMovesReplyStillStopsTheCamera() {
		connect("1234");
		shell.click("showHideDomeBtn");
		// A zero hold releases at once, usually before the move's reply; the log must still end
		// with a Stop for the move.
		press("dome_left", 0, 2);
		assertEquals(List.of("ContinuousMove profile_2 pan=-0.5 tilt=0.0 zoom=0.0", "Stop profile_2 panTilt=true zoom=false"), ptzLog());
		double pan = cam.getPosition()[0];
		shell.settle(300);
		// The pan read right after the press stays the same 300 ms later, so the camera is not
		// still moving.
		assertEquals(pan, cam.getPosition()[0], 1e-9);
	}

	@Test
	public void aStopTheCameraNoLongerTakesIsReported() {
		connect("1234");
		shell.click("showHideDomeBtn");
		View right = shell.find("dome_right");
		long down = SystemClock.uptimeMillis();
		UserShell.touch(right, MotionEvent.ACTION_DOWN, down, 1, 1);
		shell.waitFor(() -> !ptzLog().isEmpty());
		shell.settle(200);
		// the move was taken; the stop on release finds the camera gone
		cam.stop();
		// The release sends Stop to a camera that is no longer listening; the app must show
		// Text_Failed_to_Request as a toast.
		UserShell.touch(right, MotionEvent.ACTION_UP, down, 1, 1);
		String failed = app.getString(R.string.Text_Failed_to_Request);
		assertTrue(shell.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void audioCannotBeTurnedOnWhileTheViewIsFrozen() {
		connect("1234");
		shell.click("pauseBtn");
		// Pressed while frozen, audio stays off in both the icon and the controller.
		shell.click("audioBtn");
		assertEquals(R.drawable.audio_off, shadowOf(((ImageButton) shell.find("audioBtn")).getDrawable()).getCreatedFromResId());
		assertTrue(!window().getController().isAudioOn());
	}

	@Test
	public void aViewUnfrozenAfterTheAppWasAwayRunsOnWhenTheAppComesBackAgain() {
		connect("1234");
		shell.click("pauseBtn");                                      // frozen by the user
		// add_button opens the bookmark editor and back returns, so the main screen goes away and
		// comes back.
		shell.click("add_button");                                    // away and back
		shell.back();
		// A freeze the user chose outlasts the trip away and back.
		assertTrue(window().getController().isPaused());
		shell.click("pauseBtn");
		shell.click("add_button");
		shell.back();
		// After unfreezing, the same trip leaves the view running instead of frozen again.
		assertTrue(!window().getController().isPaused());
	}

	/** Stores the camera's present position as a preset, as another ONVIF client would. */
	private void storePreset(int n) throws Exception {
		// Each callback adds its result: the type on success, or -1 on failure.
		BlockingQueue<Integer> done = new ArrayBlockingQueue<Integer>(8);
		// A dynamic proxy stands for the callback; onSuccess and onFailed feed the queue, and
		// every other method returns null.
		IHttpRequestCallback cb = (IHttpRequestCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IHttpRequestCallback.class}, (proxy, m, a) -> {
					if (m.getName().matches("onSuccess|onFailed"))
						done.add(m.getName().equals("onSuccess") ? (Integer) a[0] : -1);
					return null;
				});
		OnvifUtility onvif = new OnvifUtility(cb);
		onvif.SetHostInfo("admin", "1234", "127.0.0.1", cam.getPort());
		onvif.Login();
		// Drops events until type 29, which ends the login chain once the stream URI is known, so
		// the preset is sent on a logged-in utility.
		while (done.poll(20, TimeUnit.SECONDS) != 29)
			;
		onvif.SendPtzSetPresetCmd(n, cb);
		// Type 0 is the PTZ reply; 0 here means the preset was stored.
		assertEquals(0, (int) done.poll(20, TimeUnit.SECONDS));
	}
}
