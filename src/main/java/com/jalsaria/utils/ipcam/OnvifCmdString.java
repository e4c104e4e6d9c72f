/*
 * Each public builder wraps one request body in one of two envelopes. envelope() declares the
 * device, media and schema prefixes and takes an optional header; ptzEnvelope() declares the tptz
 * prefix given by the caller and always adds the security header. Device information, capability
 * and clock requests go without a header, while profile, stream and PTZ requests carry one made by
 * security(). Caller text passes through escape() and velocities through number(), so values
 * cannot break the XML.
 */
package com.jalsaria.utils.ipcam;

import android.util.Base64;

import com.jalsaria.constants.DomeActionEnum;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the SOAP 1.2 requests OnvifUtility posts. Requests that take a user, password and date
 * carry a WS-Security UsernameToken: a fresh random nonce, Created = the date in UTC and
 * PasswordDigest = Base64(SHA-1(nonce + created + password)). The date should be the camera's
 * clock, so the camera accepts the token. A builder returns "" when no request can be made.
 */
public class OnvifCmdString {
	private static final String NS_SOAP = "http://www.w3.org/2003/05/soap-envelope";
	private static final String NS_DEVICE = "http://www.onvif.org/ver10/device/wsdl";
	private static final String NS_MEDIA = "http://www.onvif.org/ver10/media/wsdl";
	private static final String NS_PTZ = "http://www.onvif.org/ver20/ptz/wsdl";
	private static final String NS_SCHEMA = "http://www.onvif.org/ver10/schema";
	private static final String NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String TYPE_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
	private static final String TYPE_BASE64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-soap-message-security-1.0#Base64Binary";

	/**
	 * One generator per instance; security() draws a new 16-byte nonce from it for every header.
	 */
	private SecureRandom random = new SecureRandom();

	/**
	 * Sent without a header; its reply holds the camera clock that the token date should follow.
	 */
	public String GetDayTimeXmlString() {
		return envelope("", "<tds:GetSystemDateAndTime/>");
	}

	public String GetDeviceInfoXmlString() {
		return envelope("", "<tds:GetDeviceInformation/>");
	}

	public String GetMediaCapabilityXmlString() {
		return envelope("", "<tds:GetCapabilities><tds:Category>Media</tds:Category></tds:GetCapabilities>");
	}

	public String GetPTZCapabilityXmlString() {
		return envelope("", "<tds:GetCapabilities><tds:Category>PTZ</tds:Category></tds:GetCapabilities>");
	}

	public String GetProfilesXmlString(String user, String pwd, Date created) {
		return envelope(security(user, pwd, created), "<trt:GetProfiles/>");
	}

	public String GetStreamUriXmlString(String user, String pwd, Date created, String profileToken) {
		// The stream setup is fixed to RTP unicast over RTSP; only the profile token varies.
		return envelope(security(user, pwd, created),
				"<trt:GetStreamUri>"
				+ "<trt:StreamSetup><tt:Stream>RTP-Unicast</tt:Stream>"
				+ "<tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport></trt:StreamSetup>"
				+ "<trt:ProfileToken>" + escape(profileToken) + "</trt:ProfileToken>"
				+ "</trt:GetStreamUri>");
	}

	/**
	 * Up/down/left/right: ContinuousMove with a pan/tilt velocity of speed (0..1), scaled by the
	 * profile's pan/tilt limit when it has one. DOME_MOVE_STOP stops pan/tilt.
	 */
	public String GetPtzMoveXmlString(String user, String pwd, Date created, String ptzNs,
			OnvifUtility.Profile profile, DomeActionEnum direct, double speed) {
		// Each PTZ builder returns "" for a null profile, as it does for an action it does not
		// handle.
		if (profile == null)
			return "";
		// The axis that is not moved stays 0. Example: UP with speed 0.5 and Y.Max 2 gives y =
		// 1.00 and x = 0.00; with Y.Max 0, y is 0.50.
		double x = 0, y = 0;
		switch (direct) {
		case DOME_MOVE_UP:
			y = speed * limit(profile.PTZ_PanTileLimit.Y.Max);
			break;
		case DOME_MOVE_DOWN:
			y = -speed * limit(profile.PTZ_PanTileLimit.Y.Max);
			break;
		case DOME_MOVE_LEFT:
			x = -speed * limit(profile.PTZ_PanTileLimit.X.Max);
			break;
		case DOME_MOVE_RIGHT:
			x = speed * limit(profile.PTZ_PanTileLimit.X.Max);
			break;
		case DOME_MOVE_STOP:
			// Stops pan/tilt only, so a zoom in progress keeps running.
			return ptzEnvelope(user, pwd, created, ptzNs, stop(profile, true, false));
		default:
			// Zoom actions and any other action are not moves here and give "".
			return "";
		}
		return ptzEnvelope(user, pwd, created, ptzNs,
				"<tptz:ContinuousMove><tptz:ProfileToken>" + escape(profile.Token) + "</tptz:ProfileToken>"
				+ "<tptz:Velocity><tt:PanTilt x=\"" + number(x) + "\" y=\"" + number(y) + "\"/></tptz:Velocity>"
				+ "</tptz:ContinuousMove>");
	}

	/**
	 * Zoom in/out: ContinuousMove with a zoom velocity of the profile's zoom limit (1 when it has
	 * none). DOME_ZOOM_STOP stops the zoom.
	 */
	public String GetPtzZoomXmlString(String user, String pwd, Date created, String ptzNs,
			OnvifUtility.Profile profile, DomeActionEnum direct) {
		if (profile == null)
			return "";
		double z;
		// Zoom speed is always the full limit, with no speed factor: a Max of 0 gives 1.00 for in
		// and -1.00 for out.
		switch (direct) {
		case DOME_ZOOM_IN:
			z = limit(profile.PTZ_ZoomLimit.Max);
			break;
		case DOME_ZOOM_OUT:
			z = -limit(profile.PTZ_ZoomLimit.Max);
			break;
		case DOME_ZOOM_STOP:
			// Stops zoom only, so pan/tilt keeps running.
			return ptzEnvelope(user, pwd, created, ptzNs, stop(profile, false, true));
		default:
			return "";
		}
		return ptzEnvelope(user, pwd, created, ptzNs,
				"<tptz:ContinuousMove><tptz:ProfileToken>" + escape(profile.Token) + "</tptz:ProfileToken>"
				+ "<tptz:Velocity><tt:Zoom x=\"" + number(z) + "\"/></tptz:Velocity>"
				+ "</tptz:ContinuousMove>");
	}

	/**
	 * The preset token is the preset number.
	 */
	public String GetPtzGotoPresetXmlString(String user, String pwd, Date created, String ptzNs,
			OnvifUtility.Profile profile, int index) {
		if (profile == null)
			return "";
		// Example: index 3 is sent as PresetToken 3.
		return ptzEnvelope(user, pwd, created, ptzNs,
				"<tptz:GotoPreset><tptz:ProfileToken>" + escape(profile.Token) + "</tptz:ProfileToken>"
				+ "<tptz:PresetToken>" + index + "</tptz:PresetToken></tptz:GotoPreset>");
	}

	public String GetPtzSetPresetXmlString(String user, String pwd, Date created, String ptzNs,
			OnvifUtility.Profile profile, int index) {
		if (profile == null)
			return "";
		// Saves the current position under the same numbered token that GotoPreset sends.
		return ptzEnvelope(user, pwd, created, ptzNs,
				"<tptz:SetPreset><tptz:ProfileToken>" + escape(profile.Token) + "</tptz:ProfileToken>"
				+ "<tptz:PresetToken>" + index + "</tptz:PresetToken></tptz:SetPreset>");
	}

	private String stop(OnvifUtility.Profile profile, boolean panTilt, boolean zoom) {
		// Java prints the flags as true and false, the words xs:boolean expects.
		return "<tptz:Stop><tptz:ProfileToken>" + escape(profile.Token) + "</tptz:ProfileToken>"
				+ "<tptz:PanTilt>" + panTilt + "</tptz:PanTilt>"
				+ "<tptz:Zoom>" + zoom + "</tptz:Zoom></tptz:Stop>";
	}

	/**
	 * A limit of 0 means the profile gave none, so the velocity stays unscaled.
	 */
	private double limit(double max) {
		// A negative limit is treated the same way, e.g. -0.5 gives 1.0.
		return (max > 0) ? max : 1.0;
	}

	private String number(double value) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale; two places,
		// e.g. 0.333 becomes 0.33.
		return String.format(Locale.US, "%.2f", value);
	}

	/**
	 * The PTZ namespace is the one the camera declared for tptz, or the standard one.
	 */
	private String ptzEnvelope(String user, String pwd, Date created, String ptzNs, String body) {
		if (ptzNs == null || ptzNs.length() == 0)
			ptzNs = NS_PTZ;
		// The namespace is escaped because it is written into an attribute value.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"" + NS_SOAP + "\" xmlns:tptz=\"" + escape(ptzNs) + "\" xmlns:tt=\"" + NS_SCHEMA + "\">"
				+ security(user, pwd, created)
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/**
	 * header is "" for requests sent without authentication.
	 */
	private String envelope(String header, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"" + NS_SOAP + "\" xmlns:tds=\"" + NS_DEVICE + "\" xmlns:trt=\"" + NS_MEDIA
				+ "\" xmlns:tt=\"" + NS_SCHEMA + "\">"
				+ header
				+ "<s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/**
	 * The SOAP header with the UsernameToken for user and pwd at the given time.
	 */
	private String security(String user, String pwd, Date created) {
		// Created is the given time in UTC with a literal Z. The same string goes into both the
		// digest and the header, so they always agree.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String sCreated = format.format(created);
		// The digest hashes these raw bytes, while the header sends their Base64 form.
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		String digest = passwordDigest(nonce, sCreated, pwd);
		return "<s:Header><wsse:Security s:mustUnderstand=\"1\" xmlns:wsse=\"" + NS_WSSE + "\" xmlns:wsu=\"" + NS_WSU + "\">"
				+ "<wsse:UsernameToken>"
				+ "<wsse:Username>" + escape(user) + "</wsse:Username>"
				+ "<wsse:Password Type=\"" + TYPE_DIGEST + "\">" + digest + "</wsse:Password>"
				+ "<wsse:Nonce EncodingType=\"" + TYPE_BASE64 + "\">" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</wsse:Nonce>"
				+ "<wsu:Created>" + sCreated + "</wsu:Created>"
				+ "</wsse:UsernameToken></wsse:Security></s:Header>";
	}

	/**
	 * Base64(SHA-1(nonce bytes + created + password)), the created text and password as UTF-8.
	 */
	private String passwordDigest(byte[] nonce, String created, String pwd) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(nonce);
			sha1.update(created.getBytes("UTF-8"));
			// A null password is hashed as an empty one.
			sha1.update((pwd == null ? "" : pwd).getBytes("UTF-8"));
			return Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			// On failure the digest is empty, and the header is still built around it.
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private String escape(String text) {
		if (text == null)
			return "";
		// & is replaced first, so the & of the entities added next is not escaped again; e.g. a<b
		// becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
