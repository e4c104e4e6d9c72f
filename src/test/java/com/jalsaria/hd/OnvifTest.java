/*
 * Exercises OnvifUtility directly against a StandInCamera started for each test: the login chain
 * that reports the firmware and then the stream URI, PTZ moves, stops and presets, the clock
 * offset it derives, the auth failure path, and the WS-Security header OnvifCmdString builds.
 * Results come back through IHttpRequestCallback on other threads, so Recorder queues them as
 * strings and next blocks for the following one. The camera's request log then shows which
 * requests carried which kind of authentication.
 */
package com.jalsaria.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.stubs.ipcam.StandInCamera;
import com.jalsaria.utils.StringParser;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.ipcam.OnvifCmdString;
import com.jalsaria.utils.ipcam.OnvifUtility;

import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.CookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ONVIF login chain and PTZ through OnvifUtility against the stand-in camera, and the WS-Security digest. */
@RunWith(RobolectricTestRunner.class)
public class OnvifTest {

	private StandInCamera cam;

	/** Records every callback as "ok:<type>:<msg>" or "failed:<type>:<reason>". */
	private static class Recorder implements IHttpRequestCallback {
		/**
		 * Capacity 16; add throws if a test lets more callbacks pile up than that.
		 */
		final BlockingQueue<String> events = new ArrayBlockingQueue<String>(16);
		public void onSuccess(int type, String msg) { events.add("ok:" + type + ":" + msg); }
		public void onFailed(int type, int reason) { events.add("failed:" + type + ":" + reason); }
		public void needToGetCompany() { }
		public void onGetCookieStore(CookieStore cookieStore) { }
		/**
		 * Returns "timeout" instead of null after 20 s, so a missing callback shows as a readable
		 * assertEquals mismatch.
		 */
		String next() throws InterruptedException {
			String e = events.poll(20, TimeUnit.SECONDS);
			return e == null ? "timeout" : e;
		}
	}

	@Before
	public void startCamera() throws Exception {
		cam = new StandInCamera(0, "admin", "1234");
		cam.start();
	}

	@After
	public void stopCamera() {
		cam.stop();
	}

	private OnvifUtility login(Recorder rec, String password) {
		OnvifUtility onvif = new OnvifUtility(rec);
		onvif.SetHostInfo("admin", password, "127.0.0.1", cam.getPort());
		onvif.Login();
		return onvif;
	}

	@Test
	public void goodLoginGivesFirmwareAndTheSmallestProfilesStreamAndPtzMoves() throws Exception {
		Recorder rec = new Recorder();
		OnvifUtility onvif = login(rec, "1234");
		// The order is fixed: firmware (type 25) first, then the stream URI (type 29) of
		// profile_2.
		assertEquals("ok:25:1.0.0", rec.next());
		assertEquals("ok:29:rtsp://127.0.0.1:" + cam.getStreamPort() + "/profile_2", rec.next());
		assertTrue(onvif.isSupportPTZ());
		assertEquals("JPEG", onvif.GetCurrentStreamCodec());
		// The camera clock matches the local one here, so the offset stays within a few seconds.
		assertTrue(Math.abs(onvif.GetTimeZoneOffset()) < 5000);

		List<String> log = cam.getLog();
		// Device information goes with HTTP digest, capabilities with no auth, and profiles with
		// WS-Security; each check pins one of these.
		assertTrue(log.toString(), log.contains("GetDeviceInformation auth=http-digest"));
		assertTrue(log.toString(), log.contains("GetCapabilities Media auth=none"));
		assertTrue(log.toString(), log.contains("GetCapabilities PTZ auth=none"));
		assertTrue(log.toString(), log.contains("GetProfiles auth=wsse"));

		Recorder ptz = new Recorder();
		onvif.SendPtzMoveCmd(DomeActionEnum.DOME_MOVE_RIGHT, 1.0, ptz);
		// Only the "ok:0" prefix is compared, so the reply text can vary.
		assertEquals("ok:0", ptz.next().substring(0, 4));
		Thread.sleep(400);
		onvif.SendPtzMoveCmd(DomeActionEnum.DOME_MOVE_STOP, 0.0, ptz);
		assertEquals("ok:0", ptz.next().substring(0, 4));
		double pan = cam.getPosition()[0];
		// About 400 ms at speed 1.0 must move the pan a visible amount but not to its end.
		assertTrue("pan " + pan, pan > 0.1 && pan < 1);
		Thread.sleep(200);
		// No drift 200 ms after the stop shows the stop took effect.
		assertEquals(pan, cam.getPosition()[0], 1e-9);

		// a preset that was never set is refused; a stored one brings the camera back
		onvif.SendPtzGotoPresetCmd(4, ptz);
		// Preset 4 was never stored, so GotoPreset fails with type 0 and reason ERROR_UNKNOW.
		assertEquals("failed:0:" + ErrorEnum.ERROR_UNKNOW.ordinal(), ptz.next());
		onvif.SendPtzSetPresetCmd(4, ptz);
		assertEquals("ok:0", ptz.next().substring(0, 4));
		onvif.SendPtzZoomCmd(DomeActionEnum.DOME_ZOOM_IN, ptz);
		// The zoom reply is taken whatever it is, so it does not show up as the next GotoPreset
		// result.
		ptz.next();
		onvif.SendPtzGotoPresetCmd(4, ptz);
		assertEquals("ok:0", ptz.next().substring(0, 4));
		// GotoPreset undoes the zoom and restores the pan saved with SetPreset.
		assertEquals(0.0, cam.getPosition()[2], 1e-9);
		assertEquals(pan, cam.getPosition()[0], 1e-9);
	}

	@Test
	public void aCameraClockAnHourAheadStillTakesTheSignedRequests() throws Exception {
		// 3600000 ms puts the camera clock one hour ahead.
		cam.setClockOffset(3600000);
		Recorder rec = new Recorder();
		OnvifUtility onvif = login(rec, "1234");
		assertEquals("ok:25:1.0.0", rec.next());
		assertEquals("ok:29:rtsp://127.0.0.1:" + cam.getStreamPort() + "/profile_2", rec.next());
		// The offset has the opposite sign to the camera's lead: one hour ahead gives -3600000,
		// within 5 s.
		assertEquals(-3600000, onvif.GetTimeZoneOffset(), 5000);
	}

	@Test
	public void wrongPasswordFailsAtDeviceInformationWithTheAuthError() throws Exception {
		Recorder rec = new Recorder();
		login(rec, "4321");
		// The first callback is the failure of type 25 with the ERROR_AUTH reason.
		assertEquals("failed:25:" + ErrorEnum.ERROR_AUTH.ordinal(), rec.next());
		Thread.sleep(300);
		// No further callback in 300 ms shows the chain stopped and never reported a stream.
		assertTrue(rec.events.isEmpty());
		// The chain begins by reading the camera's time and ends at the 401 fault on device
		// information.
		assertTrue(cam.getLog().toString(), cam.getLog().get(0).startsWith("GetSystemDateAndTime"));
		assertTrue(cam.getLog().toString(), cam.getLog().get(cam.getLog().size() - 1).startsWith("GetDeviceInformation FAULT 401"));
	}

	@Test
	public void wsSecurityDigestIsSha1OfNonceCreatedAndPassword() throws Exception {
		// A given Date makes the Created value predictable, so the digest can be recomputed here.
		String xml = new OnvifCmdString().GetProfilesXmlString("admin", "1234", new Date(1700000000000L));
		String created = StringParser.ParseString(xml, "<wsu:Created", ">", "</wsu:Created>");
		assertEquals("2023-11-14T22:13:20Z", created);
		byte[] nonce = Base64.decode(StringParser.ParseString(xml, "#Base64Binary\">", "", "</wsse:Nonce>"), Base64.DEFAULT);
		// The nonce decodes to 16 raw bytes.
		assertEquals(16, nonce.length);
		// Recomputes Base64(SHA-1(nonce + Created + password)) and requires the PasswordDigest in
		// the XML to equal it.
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(nonce);
		sha1.update(created.getBytes("UTF-8"));
		sha1.update("1234".getBytes("UTF-8"));
		assertEquals(Base64.encodeToString(sha1.digest(), Base64.NO_WRAP),
				StringParser.ParseString(xml, "#PasswordDigest\">", "", "</wsse:Password>"));
		assertEquals("admin", StringParser.ParseString(xml, "<wsse:Username", ">", "</wsse:Username>"));
		// a fresh nonce each time
		String again = new OnvifCmdString().GetProfilesXmlString("admin", "1234", new Date(1700000000000L));
		// The same user, password and time still give different XML, because the nonce changes
		// each time.
		assertTrue(!again.equals(xml));
	}
}
