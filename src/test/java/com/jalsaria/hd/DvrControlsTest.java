/*
 * Drives a connected DVR window through MainActivity with UserShell against a six-channel
 * StandInDvr, checking the exact HTTP requests each user gesture sends. connect() saves a
 * bookmark, connects window 1 and waits for the first live stream request. Most tests wrap an
 * action in expect(), which notes the request count, runs the action and waits for exactly the
 * listed targets. Those targets are compared sorted, because each request goes out on its own
 * thread. The last two tests call EventList and a second DVRHttpCmder directly, and disconnect()
 * leaves through the UI before the server is stopped.
 */
package com.jalsaria.hd;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.MyApp;
import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.*;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.shell.UserShell;
import com.jalsaria.hd.views.*;
import com.jalsaria.model.*;
import com.jalsaria.stubs.dvr.StandInDvr;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.view.ChannelView;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/**
 * The viewing controls of a connected DVR window (layout, window controls, PTZ dome, playback,
 * events) used through MainActivity against the stand-in DVR, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrControlsTest {
	/**
	 * Session suffix on every request from window 1, whose login gets thread id 1001. The separate
	 * DVRHttpCmder in the dome command test gets its own id instead.
	 */
	private static final String T = "&THREAD_ID=1001";
	/**
	 * Recording ranges and event times are placed relative to this Unix-seconds value, and
	 * eventTime multiplies it by 1000 for Date.
	 */
	private static final long DAY = 1767312000L;                  // 2026-01-02 00:00 UTC
	private StandInDvr dvr;
	private UserShell shell;
	/**
	 * The first display window: connect() opens the site here, and disconnect() checks whether it
	 * is still connected.
	 */
	private CustomRelativeLayout window;

	@Before
	public void connect() throws Exception {
		// Six channels give two quad pages, channels 1-4 and then 5-6, which is what the paging
		// test expects.
		dvr = new StandInDvr(0, "admin", "1234", 6);
		dvr.start();
		shell = new UserShell(System.out);
		shell.start();
		((AppSetting) RuntimeEnvironment.getApplication()).getBookmarkHelp()
				.insert(new BookmarkData(0, "Shop", 0, "127.0.0.1", dvr.getPort(), "admin", "1234", 0, 0, "", 0));
		((MainActivity) shell.top()).refreshListView();
		shell.click("Shop");
		shell.click("Connect");
		window = (CustomRelativeLayout) shell.find("display_windows1");
		// Login finishes on other threads, so the test waits until the Cam1 title exists and the
		// four-channel live request has arrived. sent(0) counts from the very first request.
		waitFor(() -> shell.find("Cam1") != null && sent(0).contains("/video.vdo?action=live&ch1=1&ch2=1&ch3=1&ch4=1" + T));
	}

	@After
	public void disconnect() throws Exception {
		try {
			if (window.isConnected()) {                               // as a user leaves: disconnect, confirm
				shell.click("disconnectBtn");
				shell.click("OK");
				waitFor(() -> !window.isConnected());
			}
			// dvr.stop() sits in the finally block, so a failed disconnect still shuts the server
			// down before the next test.
			shell.close();
		} finally {
			dvr.stop();
		}
	}

	@Test
	public void swipesPageTheQuadsAndLongPressOrTheButtonsSwitchSingleAndQuad() {
		// A right-to-left swipe (0.8 to 0.2 of the pager width) goes to the second quad page,
		// which holds only channels 5 and 6. Every quad shown also asks for LOW bandwidth.
		expect(() -> fling(0.8f, 0.2f), "/showch.set?ch5=1&ch6=1" + T, "/bandwidth.set?LOW" + T);
		assertShown("Cam5", "Cam1");
		expect(() -> fling(0.2f, 0.8f), "/showch.set?ch1=1&ch2=1&ch3=1&ch4=1" + T, "/bandwidth.set?LOW" + T);  // pages wrap
		expect(() -> longPress(0.75f, 0.75f), "/showch.set?ch4=1" + T);                 // the bottom right cell
		assertShown("Cam4", "Cam3");
		// In single view a swipe steps one channel, here from 4 to 5, and sends no bandwidth
		// request.
		expect(() -> fling(0.8f, 0.2f), "/showch.set?ch5=1" + T);
		// Quad view from single view shows the page that holds the current channel 5.
		expect(() -> shell.click("quadviewBtn"), "/showch.set?ch5=1&ch6=1" + T, "/bandwidth.set?LOW" + T);
		expect(() -> shell.click("singleviewBtn"), "/showch.set?ch5=1" + T);          // the first of the page
		// A long press in single view goes back to quad, on the page of the channel shown.
		expect(() -> longPress(0.5f, 0.5f), "/showch.set?ch5=1&ch6=1" + T, "/bandwidth.set?LOW" + T);
		assertShown("Cam6", "Cam1");
	}

	@Test
	public void fullScreenGrowsTheWindowOverTheListAndAsksForTheLargerPicture() throws Exception {
		longPress(0.25f, 0.25f);
		// Width of the window in single view, before full screen.
		int width = window.getWidth();
		ChannelView view = channelWithSurface();
		// Full screen asks for MIDDLE bandwidth and removes both the bookmark list and the second
		// window from the layout.
		expect(() -> shell.click("fullscreenBtn"), "/bandwidth.set?MIDDLE" + T);
		assertNull(shell.find("all_list"));
		assertNull(shell.find("display_windows2"));
		assertEquals(shell.find("display_area").getWidth(), window.getWidth());
		assertTrue(window.getWidth() > width);
		// After MIDDLE the decoder gets 352-wide frames, and after LOW it gets 176-wide ones.
		// fills() waits until both the width and the scale have followed.
		waitFor(() -> fills(view, 352));
		expect(() -> shell.click("fullscreenBtn"), "/bandwidth.set?LOW" + T);
		assertNotNull(shell.find("all_list"));
		assertEquals(width, window.getWidth());
		waitFor(() -> fills(view, 176));
	}

	/** The view draws frames this wide, scaled to fill its width. */
	private static boolean fills(ChannelView view, int frameWidth) {
		// Scale times frame width must match the view width to within one pixel. For example,
		// 176-wide frames in a 528-wide view need a scale of 3.
		return view.getDecodedWidth() == frameWidth && Math.abs(view.getScale() * frameWidth - view.getWidth()) < 1;
	}

	@Test
	public void pinchZoomsAroundTheFingersAndSwipesThenPanInsteadOfPaging() throws Exception {
		longPress(0.25f, 0.25f);
		ChannelView view = channelWithSurface();
		shell.click("pinchZoomBtn");
		// Scale and image x before the pinch, used to prove both changed.
		float fill = view.getScale(), x = view.getImgX();
		// Pinches outward at a point 40 px left of the view's centre, the last two arguments going
		// from 100 to 300.
		pinch(view, view.getWidth() / 2f - 40, 100, 300);
		assertTrue(view.getScale() > fill * 1.1f);
		assertNotEquals(x, view.getImgX(), 1f);                      // the point under the fingers stays put
		// Request count before the swipe, so the next check proves the swipe sent nothing.
		int n = mark();
		fling(0.8f, 0.2f);                                            // zoomed, a swipe pans the picture
		assertEquals(n, mark());
		// With pinch-zoom off, swipes page again: single view moves from channel 1 to 2.
		shell.click("pinchZoomBtn");
		expect(() -> fling(0.8f, 0.2f), "/showch.set?ch2=1" + T);
	}

	/**
	 * If the zoom outlived the return to quad, the later swipe over channel 4's cell would pan the
	 * picture instead of paging to channels 5 and 6.
	 */
	@Test
	public void aLongPressOnTheTitleBackToQuadEndsTheZoom() {
		expect(() -> longPress(0.75f, 0.75f), "/showch.set?ch4=1" + T);
		shell.click("pinchZoomBtn");
		expect(() -> longPress(0.5f, 0.01f), "/showch.set?ch1=1&ch2=1&ch3=1&ch4=1" + T, "/bandwidth.set?LOW" + T);  // on its title
		expect(() -> shell.swipe(pager(), 0.9f, 0.3f, 0.75f),           // across channel 4's picture
				"/showch.set?ch5=1&ch6=1" + T, "/bandwidth.set?LOW" + T);
	}

	@Test
	public void freezeStopsTheDrawingUntilPressedAgain() throws Exception {
		longPress(0.25f, 0.25f);
		channelWithSurface();
		shell.click("infoBtn");
		shell.click("pauseBtn");
		// Waits 2.5 s with the drawing frozen, so the info panel's frame count can fall to zero.
		shell.settle(2500);
		assertTrue(text("info_content").startsWith("FPS: 0\n"));
		shell.click("pauseBtn");
		waitFor(() -> !text("info_content").startsWith("FPS: 0\n"));
	}

	@Test
	public void theInfoPanelShowsFramesCodecAndResolution() throws Exception {
		longPress(0.25f, 0.25f);
		channelWithSurface();
		shell.click("infoBtn");
		// The DVR's stream is MJPEG at 176x144. The FPS must be a positive number with no leading
		// zero.
		waitFor(() -> text("info_content").matches("FPS: [1-9]\\d*\nCodec: MJPEG\nResolution : 176x144"));
		shell.click("info_closeBtn");
		assertNull(shell.find("info_content"));
	}

	@Test
	public void aSnapshotIsSavedAsOneJpegFile() throws Exception {
		// Marks external storage as mounted; the snapshot is then looked for under DCIM/Camera of
		// that storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		longPress(0.25f, 0.25f);
		channelWithSurface();
		shell.click("snapshotBtn");
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("dvr-\\d+\\.jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// The first two bytes, read as unsigned and joined, must be 0xFFD8, the JPEG
		// start-of-image marker.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		// The saved picture has the width of the decoded live frames.
		assertEquals(176, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals(shell.top().getString(R.string.Text_Snapshot_Success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioIsTurnedOnAndOff() {
		longPress(0.25f, 0.25f);
		expect(() -> shell.click("audioBtn"), "/audio.set?ON" + T);
		// The audio state follows the ON request asynchronously, so it is waited for. OFF is
		// checked at once after its request.
		waitFor(() -> window.getController().isAudioOn());
		expect(() -> shell.click("audioBtn"), "/audio.set?OFF" + T);
		assertFalse(window.getController().isAudioOn());
	}

	@Test
	public void dualStreamIsSwitchedAndHidesPlaybackMeanwhile() {
		// Switching to VStream removes the playback and event buttons until NormalStream is chosen
		// again.
		expect(() -> shell.click("dualstreamBtn"), "/StreamType.set?VStream" + T);
		waitFor(() -> shell.find("playbackBtn") == null && shell.find("eventBtn") == null);
		expect(() -> shell.click("dualstreamBtn"), "/StreamType.set?NormalStream" + T);
		waitFor(() -> shell.find("playbackBtn") != null);
	}

	@Test
	public void theDomePanelMovesZoomsAndRecallsPresetsAtTheChosenSpeed() {
		longPress(0.25f, 0.25f);                                      // channel 1 has no dome
		assertNull(shell.find("showHideDomeBtn"));
		// A long press in single view returns to quad, so another cell can be chosen.
		longPress(0.5f, 0.5f);
		longPress(0.75f, 0.25f);                                      // channel 2 has one
		shell.click("showHideDomeBtn");
		// Opening the dome panel puts the window in full screen.
		assertTrue(window.isFullScreen());
		// Every dome request for channel 2 ends with these fields.
		String dome = "&CH=2&DOME_ID=1&DOME_PROTOCOL=1" + T;
		// Holding a button works as press and release: ACTION_DOWN sends the move at the default
		// 50 percent, and ACTION_UP sends STOP. getDome reports the dome's last command, speed and
		// preset.
		expect(() -> press("dome_up", MotionEvent.ACTION_DOWN), "/dome.set?UP&PERCENTAGE=50" + dome);
		assertEquals("UP 50 preset 0", dvr.getDome(2));
		expect(() -> press("dome_up", MotionEvent.ACTION_UP), "/dome.set?STOP" + dome);
		assertEquals("STOP 50 preset 0", dvr.getDome(2));
		SeekBar speed = (SeekBar) shell.find("speedBar");
		// x lies at 80% of the track between the paddings. For example, width 500 with 20 px of
		// padding on each side gives 20 + 0.8 * 460 = 388.
		float x = speed.getPaddingLeft() + 0.8f * (speed.getWidth() - speed.getPaddingLeft() - speed.getPaddingRight());
		long down = SystemClock.uptimeMillis();
		UserShell.touch(speed, MotionEvent.ACTION_DOWN, down, x, speed.getHeight() / 2f);
		UserShell.touch(speed, MotionEvent.ACTION_UP, down, x, speed.getHeight() / 2f);
		int p = speed.getProgress();
		// The exact value is not fixed, so the test accepts 71 to 89 and checks that the speed
		// label shows the same number.
		assertTrue(p > 70 && p < 90);
		assertEquals(String.valueOf(p), text("speedText"));
		// Zoom and pan buttons both carry the newly set speed, and each release sends STOP with
		// the dome fields only.
		for (String[] button : new String[][] {{"dome_zoomin", "ZOOM_IN"}, {"dome_left", "LEFT"}})
			expect(() -> {
				press(button[0], MotionEvent.ACTION_DOWN);
				press(button[0], MotionEvent.ACTION_UP);
			}, "/dome.set?" + button[1] + "&PERCENTAGE=" + p + dome, "/dome.set?STOP" + dome);
		shell.click("show_preset_btn");
		// Recalling a preset sends no speed, and the dome keeps its last STOP command and speed
		// while the preset becomes 3.
		expect(() -> shell.click("preset_3"), "/dome.set?GO_PRESET=3" + dome);
		assertEquals("STOP " + p + " preset 3", dvr.getDome(2));
	}

	@Test
	public void playbackFromAChosenTimeWithItsSpeedsThenBackToLive() {
		// Recordings cover the whole day before DAY, up to DAY.
		dvr.setRecordings(DAY - 86400, DAY);
		int n = mark();
		shell.click("playbackBtn");
		waitFor(() -> shell.top() instanceof PBTimeSelectorActivity);
		assertEquals("2026/01/01 00:00:00", text("start_time"));
		assertEquals("2026/01/02 00:00:00", text("end_time"));
		((DatePicker) shell.find("datePicker")).updateDate(2026, 0, 1);
		shell.click("time_minus");                                    // the first picker is the hour: 0 wraps to 23, then 22
		shell.click("time_minus");
		shell.click("OK");
		// The chosen start is hour 22 of the day before DAY: DAY - 86400 + 22 * 3600 = DAY - 7200.
		// The window then plays the four quad channels.
		await(n, "/info.get?PBTime", "/Playback.set?START&StartTime=" + (DAY - 7200) + T,
				"/showpbch.set?ch1=1&ch2=1&ch3=1&ch4=1" + T);
		waitFor(() -> shell.find("pb_speed") != null && shell.find("playbackBtn") == null);
		assertEquals("1X", text("pb_speed"));
		// Each step is a button, the request it sends and the speed label after it: 1X, 2X, 4X,
		// then -2X on rewind, 0X on pause and 1X on resume.
		String[][] steps = {{"pb_ff", "FastForward", "2X"}, {"pb_ff", "FastForward", "4X"},
				{"pb_rw", "FastBackward", "-2X"}, {"pb_pause", "PAUSE", "0X"}, {"pb_play", "RESUME", "1X"}};
		for (String[] step : steps) {
			expect(() -> shell.click(step[0]), "/Playback.set?" + step[1] + T);
			waitFor(() -> text("pb_speed").equals(step[2]));
		}
		dvr.setRecordings(DAY - 86400, DAY - 7200);                   // playing on, it is past the recordings' end
		// Once playback reaches the end of the recordings, play is offered again and pause is
		// gone.
		waitFor(() -> shell.find("pb_play") != null && shell.find("pb_pause") == null);
		// Going live stops playback and asks for the same four quad channels live.
		expect(() -> shell.click("liveBtn"), "/Playback.set?STOP" + T, "/showch.set?ch1=1&ch2=1&ch3=1&ch4=1" + T);
		waitFor(() -> shell.find("pb_speed") == null && shell.find("playbackBtn") != null);
	}

	@Test
	public void theEventListPagesThroughTheLogAndPlaysTheTappedEvent() {
		dvr.clearEvents();
		// Adds 25 events ten minutes apart. Channels cycle 1 to 6 and types cycle on e % 3, so
		// event 9 is (9-1) % 6 + 1 = channel 3 with type "Motion".
		for (int e = 1; e <= 25; e++)
			dvr.addEvent(DAY + e * 600, (e - 1) % 6 + 1, new String[] {"Motion", "Alarm", "Loss"}[e % 3]);
		int n = mark();
		shell.click("eventBtn");
		waitFor(() -> shell.top() instanceof EventListActivity);
		assertRows(16, 25);                                           // the newest page, in index order
		shell.click("Next");
		assertRows(6, 15);
		shell.click("Next");
		assertRows(1, 5);
		shell.click("Next");                                          // past the last page
		// Paging past the oldest page shows the no-event dialog and keeps the last list.
		dialogOk(R.string.Text_No_Event);
		assertRows(1, 5);
		shell.click("Previous");
		assertRows(6, 15);
		shell.click(eventTime(9));                                    // event 9 happened on channel 3
		// Requests: START, three NEXTs including the refused one, PRE, then the tapped row's index
		// and playback of its single channel.
		await(n, "/event.get?START" + T, "/event.get?NEXT" + T, "/event.get?NEXT" + T, "/event.get?NEXT" + T,
				"/event.get?PRE" + T, "/event.set?Index=9" + T, "/showpbch.set?ch3=1" + T);
		waitFor(() -> shell.top() instanceof MainActivity && shell.find("pb_speed") != null);
		assertShown("Cam3", "Cam1");
		// Playback of a tapped event offers no quad button.
		assertNull(shell.find("quadviewBtn"));
		// Going live keeps the single channel of the played event.
		expect(() -> shell.click("liveBtn"), "/Playback.set?STOP" + T, "/showch.set?ch3=1" + T);
	}

	@Test
	public void anEmptyEventLogShowsTheNoEventText() {
		dvr.clearEvents();
		shell.click("eventBtn");
		// With no events the list screen never replaces MainActivity; only the dialog appears.
		dialogOk(R.string.Text_No_Event);
		assertTrue(shell.top() instanceof MainActivity);
	}

	@Test
	public void playbackTimesMustLieInsideTheRecordings() {
		dvr.setRecordings(DAY - 86400, DAY);
		shell.click("playbackBtn");
		waitFor(() -> shell.top() instanceof PBTimeSelectorActivity);
		int n = mark();
		shell.click("time_minus");                                    // 2026-01-02 23:00, past the end
		shell.click("OK");
		// An out-of-range time shows this dialog and keeps the selector open, and Cancel then
		// sends nothing.
		dialogOk(R.string.Text_Out_Range);
		assertTrue(shell.top() instanceof PBTimeSelectorActivity);
		shell.click("Cancel");
		assertEquals(n, mark());
		dvr.setRecordings(0, 0);                                      // nothing recorded
		shell.click("playbackBtn");
		// With an empty recording range, the error shows before any time selector opens.
		dialogOk(R.string.Text_err_msg_12);
		assertTrue(shell.top() instanceof MainActivity);
	}

	@Test
	public void eventPagesAreSortedByPlayIndexAndBadPagesAreRefused() {
		// Header and row layout of a DVR event page: columns SW, NO, Time, CH, Index and Type.
		String head = "<table><tr><td>SW</td><td>NO</td><td>Time</td><td>CH</td><td>Index</td><td>Type</td></tr>";
		String row = "<tr><td>0</td><td>1</td><td>%d</td><td>%d</td><td>%s</td><td>%s</td></tr>";
		EventList list = new EventList();
		// Rows given out of order parse with result 0 and are then sorted by their play index into
		// 3, 5, 7.
		assertEquals(0, list.parseEventListHTML(head + String.format(row, 1700000300L, 2, 7, "Motion")
				+ String.format(row, 1700000100L, 1, 3, "Alarm") + String.format(row, 1700000200L, 4, 5, "Loss") + "</table>"));
		List<EventInfo> events = list.getEvents();
		assertEquals(Arrays.asList(3, 5, 7), Arrays.asList(events.get(0).getPlayIndex(), events.get(1).getPlayIndex(), events.get(2).getPlayIndex()));
		assertEquals(Arrays.asList(EventInfo.Alarm, EventInfo.Loss, EventInfo.Motion), Arrays.asList(events.get(0).getType(), events.get(1).getType(), events.get(2).getType()));
		// Event times arrive in seconds and are kept in milliseconds: 1700000100 becomes
		// 1700000100000.
		assertEquals(1700000100000L, events.get(0).getTime());
		assertEquals("2023-11-14 22:15:00", events.get(0).getDisplayDate());
		assertEquals(EventList.ERROR_NO_ITEM, new EventList().parseEventListHTML("No available items!"));
		assertEquals(3, new EventList().parseEventListHTML("<table></table>"));                       // no header row
		// An Index that is no number ("x") fails the page with ERROR_PARSE_ERROR.
		assertEquals(EventList.ERROR_PARSE_ERROR, new EventList().parseEventListHTML(head + String.format(row, 1L, 2, "x", "M")));
	}

	@Test
	public void domeCommandsCarryTheChannelsDomeAndOnlyPanTiltAndZoomMove() throws Exception {
		// A second, separate login to the same DVR. Its session suffix, set on the next lines,
		// differs from window 1's.
		DVRHttpCmder cmder = new DVRHttpCmder(1);
		cmder.setApp((MyApp) RuntimeEnvironment.getApplication());
		cmder.startDVRLogin(new BookmarkData(2, "Shop", 0, "127.0.0.1", dvr.getPort(), "admin", "1234", 0, 0, "", 0),
				(IDVRLoginCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDVRLoginCallback.class}, (p, m, a) -> null));
		waitFor(() -> cmder.getLoginInfo() != null);
		String id = "&THREAD_ID=1002", dome = "&CH=2&DOME_ID=1&DOME_PROTOCOL=1" + id;
		expect(() -> {
			for (DomeActionEnum action : new DomeActionEnum[] {DomeActionEnum.DOME_FOCUS_NEAR, DomeActionEnum.DOME_MOVE_STOP, DomeActionEnum.DOME_ZOOM_OUT})
				cmder.sendDomeStart(2, 30, action);                           // only pan, tilt and zoom are sent
			// Channel 4 has no dome, so its request carries DOME_ID=0 and DOME_PROTOCOL=0.
			cmder.sendDomeStart(4, 30, DomeActionEnum.DOME_MOVE_RIGHT);     // a channel without a dome
			cmder.sendGoPreset(10, 2);
			cmder.sendDomeStop(2);
		}, "/dome.set?ZOOM_OUT&PERCENTAGE=30" + dome, "/dome.set?RIGHT&PERCENTAGE=30&CH=4&DOME_ID=0&DOME_PROTOCOL=0" + id,
				"/dome.set?GO_PRESET=10" + dome, "/dome.set?STOP" + dome);
	}

	private int mark() {
		// Requests seen so far; expect() and await() compare only what arrives after this count.
		return dvr.getRequests().size();
	}

	/** The request targets the DVR got after its first n requests, sorted (each goes out on its own thread). */
	private List<String> sent(int n) {
		List<String> all = dvr.getRequests(), got = new ArrayList<String>();
		for (String line : all.subList(n, all.size()))
			got.add(line.substring(4, line.lastIndexOf(" HTTP/")));
		// A null comparator sorts in natural string order, so the arrival order of the parallel
		// requests no longer matters.
		got.sort(null);
		return got;
	}

	/** Waits for just these requests after the first n. */
	private void await(int n, String... expected) {
		// Waits for at least the expected number of requests, then demands equality, so an extra
		// or a different request fails the test.
		waitFor(() -> sent(n).size() >= expected.length);
		List<String> want = new ArrayList<String>(Arrays.asList(expected));
		want.sort(null);
		assertEquals(want, sent(n));
	}

	private void expect(Runnable action, String... requests) {
		int n = mark();
		action.run();
		await(n, requests);
	}

	private void waitFor(BooleanSupplier condition) {
		// shell.waitFor returns false when the condition never holds, and that failure becomes an
		// assertion failure.
		assertTrue(shell.waitFor(condition));
	}

	private String text(String id) {
		View v = shell.find(id);
		// A missing view reads as empty text, so waits keep polling instead of throwing.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	private void assertShown(String title, String hidden) {
		assertNotNull(title, shell.find(title));
		assertNull(hidden, shell.find(hidden));
	}

	private void dialogOk(int message) {
		// Waits for an AlertDialog with a message view, compares its text with the string
		// resource, then dismisses it with OK.
		waitFor(() -> shell.dialog() instanceof AlertDialog && shell.dialog().findViewById(android.R.id.message) != null);
		assertEquals(shell.top().getString(message), ((TextView) shell.dialog().findViewById(android.R.id.message)).getText().toString());
		shell.click("OK");
	}

	private static String eventTime(int e) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formats DAY + e * 600 seconds in UTC, the same instant addEvent got for event e.
		return f.format(new Date((DAY + e * 600) * 1000L));
	}

	/** The event list shows events from..to of the event test's log, each with its time, channel and icon. */
	private void assertRows(int from, int to) {
		// shell.find returns the first time view, so this waits until the new page's first row is
		// event "from".
		waitFor(() -> text("event_time").equals(eventTime(from)));
		ListView list = (ListView) shell.find("eventlist");
		assertEquals(to - from + 1, list.getAdapter().getCount());
		// Icons are indexed like the type names in the event test, by e % 3: Motion, Alarm, then
		// videoloss.
		int[] icons = {R.drawable.motion, R.drawable.alarm, R.drawable.videoloss};
		for (int e = from; e <= to; e++) {
			View row = list.getAdapter().getView(e - from, null, list);
			assertEquals(eventTime(e), ((TextView) row.findViewById(R.id.event_time)).getText().toString());
			assertEquals("CH " + ((e - 1) % 6 + 1), ((TextView) row.findViewById(R.id.event_ch)).getText().toString());
			// Drawable instances differ between calls, so their constant states are compared.
			assertEquals(shell.top().getDrawable(icons[e % 3]).getConstantState(),
					((ImageView) row.findViewById(R.id.event_icon)).getDrawable().getConstantState());
		}
	}

	/** The pager the DVR controller puts in the window, after the window's stream type label. */
	private CustomViewFlipper pager() {
		return (CustomViewFlipper) window.getChildAt(1);
	}

	/** The channel view on the current page, once it has drawn a frame on its surface. */
	private ChannelView channelWithSurface() throws Exception {
		// Goes from the current page's first child, a TitleChannelView, to its ChannelView, and
		// waits for a decoded frame.
		ChannelView view = ((TitleChannelView) ((ViewGroup) pager().getCurrentView()).getChildAt(0)).getChView();
		waitFor(() -> view.getDecodedWidth() > 0);
		return view;
	}

	private void press(String id, int action) {
		View b = shell.find(id);
		// Touches the centre of the view with the current time as down time, then settles 100 ms
		// so the request can go out.
		UserShell.touch(b, action, SystemClock.uptimeMillis(), b.getWidth() / 2f, b.getHeight() / 2f);
		shell.settle(100);
	}

	private void fling(float from, float to) {
		shell.swipe(pager(), from, to);
	}

	private void longPress(float x, float y) {
		shell.hold(pager(), x, y);
	}

	private void pinch(View v, float x, float from, float to) {
		shell.pinch(v, x, from, to);
	}
}
