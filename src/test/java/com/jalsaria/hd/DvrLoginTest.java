/*
 * Logs in through DVRHttpCmder to a four-channel StandInDvr that is started and stopped around
 * each test. The login() helper turns the asynchronous callbacks into one result string through a
 * blocking queue. Other tests feed text straight to DVRLogin.parsingLoginHTML and to DVRConfig's
 * table parser, and round-trip a packed DSTTime value.
 */
package com.jalsaria.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.stubs.dvr.StandInDvr;
import com.jalsaria.utils.DSTTime;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;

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

/**
 * DVR login through DVRHttpCmder against the stand-in DVR, the login page parser's refusals, and the
 * menu configuration's table parser and DST values.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrLoginTest {

	private StandInDvr dvr;

	@Before
	public void startDvr() throws Exception {
		dvr = new StandInDvr(0, "admin", "1234", 4);
		dvr.start();
	}

	@After
	public void stopDvr() {
		dvr.stop();
	}

	/** Logs in with the given password; returns the first login callback as "success" or "failed:<code>". */
	private String login(DVRHttpCmder cmder, String password) throws Exception {
		// Holds callback results; only the first one is taken.
		final BlockingQueue<String> result = new ArrayBlockingQueue<String>(4);
		IDVRLoginCallback cb = (IDVRLoginCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IDVRLoginCallback.class}, (proxy, m, args) -> {
					if (m.getName().equals("onLoginSuccess"))
						result.add("success");
					else if (m.getName().equals("onLoginFailed"))
						result.add("failed:" + args[0]);
					return null;
				});
		cmder.setApp((MyApp) RuntimeEnvironment.getApplication());
		BookmarkData site = new BookmarkData(1, "shop", 0, "127.0.0.1", dvr.getPort(), "admin", password, 0, 0, "", 0);
		cmder.startDVRLogin(site, cb);
		// Waits up to 20 s; "timeout" makes a hung login show in the assertion message.
		String r = result.poll(20, TimeUnit.SECONDS);
		return r == null ? "timeout" : r;
	}

	@Test
	public void goodLoginGivesTheDevicesSessionAndChannels() throws Exception {
		DVRHttpCmder cmder = new DVRHttpCmder(0);
		assertEquals("success", login(cmder, "1234"));

		DVRLogin info = cmder.getLoginInfo();
		// This DVR gives the first session thread id 1001.
		assertEquals("1001", info.getThreadID());
		assertEquals(4, info.getChannelNum());
		assertEquals("Cam2", info.getChannelTitle(2));
		assertEquals(0, info.getChannelDomeProtocol(1));
		assertTrue(info.isSupportDS());
		// The live URL asks for all four channels with the session suffix.
		assertEquals("http://127.0.0.1:" + dvr.getPort()
				+ "/video.vdo?action=live&ch1=1&ch2=1&ch3=1&ch4=1&THREAD_ID=1001", cmder.getStartStreamerURL());

		List<String> sent = dvr.getRequests();
		// The device info request comes first, before either login request.
		assertEquals("GET /info.get?DeviceInfo HTTP/1.1", sent.get(0));
		// the first try is challenged, the retry carries the credentials
		assertEquals("GET /auth/login HTTP/1.1", sent.get(1));
		assertEquals("GET /auth/login HTTP/1.1", sent.get(2));
		// Exactly three requests: nothing else is sent during login.
		assertEquals(3, sent.size());
	}

	@Test
	public void wrongPasswordEndsInTheAuthError() throws Exception {
		DVRHttpCmder cmder = new DVRHttpCmder(0);
		// The failure code passed to the callback is the ordinal of ERROR_AUTH, and no login info
		// is kept.
		assertEquals("failed:" + ErrorEnum.ERROR_AUTH.ordinal(), login(cmder, "4321"));
		assertEquals(null, cmder.getLoginInfo());
	}

	@Test
	public void refusedLoginPagesGiveTheirErrors() {
		// Refusal pages are recognised by their text; both full-connection wordings give
		// ERROR_CONNFULL.
		assertEquals(ErrorEnum.ERROR_CONNFULL.ordinal(), new DVRLogin().parsingLoginHTML("<html>connecting full</html>"));
		assertEquals(ErrorEnum.ERROR_CONNFULL.ordinal(), new DVRLogin().parsingLoginHTML("Limit Reached"));
		assertEquals(ErrorEnum.ERROR_ADMINONLINE.ordinal(), new DVRLogin().parsingLoginHTML("another administrator is on line"));
		assertEquals(ErrorEnum.ERROR_AUTH.ordinal(), new DVRLogin().parsingLoginHTML("Authentication Error"));
		// a title list without its closing separator leaves the last title unset: a bad page
		String page = "ID=[7] MODEL_ID=[120] BRAND_ID=[1] CHANNELS=[2] CAMERA_TITLE=[a,b] TOTAL_PPS=[60.0]";
		assertEquals(ErrorEnum.ERROR_PARSINGLOGIN.ordinal(), new DVRLogin().parsingLoginHTML(page));
		assertEquals(ErrorEnum.ERROR_NONE.ordinal(), new DVRLogin().parsingLoginHTML(page.replace("a,b]", "a,b,]")));
		// an optional field cut short at the end of the page is left out
		assertEquals(ErrorEnum.ERROR_NONE.ordinal(), new DVRLogin().parsingLoginHTML(page.replace("a,b]", "a,b,]") + " HW_VER=[1.0"));
	}

	@Test
	public void menuConfigTablesAndDstValuesParse() {
		DVRLogin login = new DVRLogin();
		// A parsed two-channel login is passed to the config parser along with the table.
		login.parsingLoginHTML("ID=[7] MODEL_ID=[120] BRAND_ID=[1] CHANNELS=[2] CAMERA_TITLE=[a,b,] TOTAL_PPS=[60.0]");
		String table = "<table><tr><td>Name</td><td>LangItem1</td></tr><tr><td>[Auto Logout]</td><td>5,</td><td>(null)</td>"
				+ "<td>1</td><td>INT</td><td>[0]</td><td>[60]</td><td></td><td>1</td><td></td><td>Auto Logout</td><td>(null)</td></tr>";
		assertEquals(DVRConfig.PARSER_SUCCESS, new DVRConfig().parsingCoinfigHTML(table, login));
		DVRConfig bad = new DVRConfig();
		// A value count of "x" instead of a number turns the whole parse into
		// PARSER_EXCEPTION_HAPPENS.
		assertEquals("a value count that is no number fails the parse", DVRConfig.PARSER_EXCEPTION_HAPPENS,
				bad.parsingCoinfigHTML(table.replace("<td>1</td><td>INT", "<td>x</td><td>INT"), login));
		// A failed parse leaves the configuration unavailable.
		assertFalse(bad.isAvailable());

		// month 3, week 2, Sunday, 02:30, bias 200 minutes
		long packed = 2 | 1 << 4 | 0 << 7 | 2 << 10 | 30 << 15 | 200L << 21;
		// Fields start at bits 0, 4, 7, 10, 15 and 21, so hour 2 at bit 10 and minute 30 at bit 15
		// give getHourMin() 2*3600 + 30*60 = 9000 seconds.
		DSTTime dst = new DSTTime(packed);
		assertEquals(2 * 3600 + 30 * 60, dst.getHourMin());
		// setValue takes no bias, so rebuilding the identical packed value shows the bias field at
		// bit 21 is kept.
		dst.setValue(3, 2, 0, 2 * 3600 + 30 * 60);
		assertEquals(packed, dst.getValue());
	}
}
