/*
 * Stand-in for an ONVIF IP camera: a device, plain, with no canned answers.
 *
 * It listens on 127.0.0.1 only, with two sockets:
 *
 * 1. HTTP (port given to the constructor, 0 = a free port; getPort()). It answers SOAP 1.2 POSTs at
 *    /onvif/device_service, /onvif/media_service and /onvif/ptz_service (any operation at any of them,
 *    because the app posts GetProfiles to the device service). Operations: GetSystemDateAndTime (its own
 *    clock, UTC, with its zone as TZ "GMT+hh:mm:ss"; setClockOffset sets it apart from the machine's),
 *    GetDeviceInformation, GetCapabilities (Category Device, Media, PTZ or All; the XAddrs point back
 *    here), GetProfiles, GetStreamUri, and PTZ ContinuousMove, Stop, GotoPreset, SetPreset, GetPresets.
 *    Replies use the tt:/tds:/trt:/tptz: prefixes and put token= first in <trt:Profiles>, as the app's
 *    text matching needs.
 *    Authentication: a request that carries a WS-Security UsernameToken must carry the right user and
 *    the right digest Base64(SHA1(nonce + created + password)), and a created time within 5 minutes of
 *    its clock, else HTTP 401 with a SOAP fault (ter:NotAuthorized) and no challenge. A request without
 *    one that needs authentication (all but GetSystemDateAndTime and GetCapabilities) must carry a valid
 *    HTTP Digest Authorization, else HTTP 401 with a SOAP fault and a "WWW-Authenticate: Digest"
 *    challenge.
 *    PTZ state: pan and tilt in [-1, 1], zoom in [0, 1]; a ContinuousMove velocity of 1.0 moves 0.5 per
 *    second until Stop, the optional Timeout, or a limit. Presets are kept by token.
 *
 * 2. Stream (a second free port; the URI that GetStreamUri gives is rtsp://127.0.0.1:<streamPort>/<profile
 *    token>). The client sends one request line "PLAY <uri> <user>\r\n". Unless the user or the profile is
 *    unknown (then the socket is closed) the camera sends about 5 frames a second until the client closes,
 *    each a 16-byte header then a JPEG of the profile's size (a solid colour with "CAM" on it):
 *    bytes 0-3 ASCII "JFRM"; byte 4 channel index (0); bytes 5-7 zero; bytes 8-11 frame time in seconds
 *    since the epoch, uint32 big-endian; bytes 12-15 JPEG length, uint32 big-endian.
 *
 * Every request received is logged (getLog()).
 */
package com.jalsaria.stubs.ipcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class StandInCamera {
	private static final String REALM = "StandInCamera";
	/** Units per second at velocity 1.0. */
	private static final double MOVE_RATE = 0.5;
	private static final int FRAME_INTERVAL_MS = 200;

	private static class Profile {
		final String token, name;
		final int width, height;
		final Color colour;
		byte[] jpeg;
		Profile(String token, String name, int width, int height, Color colour) {
			this.token = token; this.name = name; this.width = width; this.height = height; this.colour = colour;
		}
	}

	private final int requestedPort;
	private final String user;
	private final String password;
	private final Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();
	private final List<String> log = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();

	private HttpServer server;
	private ExecutorService executor;
	private ServerSocket streamSocket;
	private final List<Socket> streamClients = new ArrayList<Socket>();
	private volatile boolean running;
	private volatile long clockOffset;

	// PTZ state, guarded by this.
	private double pan, tilt, zoom;
	private double vPan, vTilt, vZoom;
	private long lastUpdate;
	private long moveUntil = Long.MAX_VALUE;
	private final Map<String, double[]> presets = new LinkedHashMap<String, double[]>();
	private final Map<String, String> presetNames = new LinkedHashMap<String, String>();
	private int nextPreset = 1;

	public StandInCamera(int port, String user, String password) {
		this.requestedPort = port;
		this.user = user;
		this.password = password;
		profiles.put("profile_1", new Profile("profile_1", "MainStream", 640, 480, new Color(0x20, 0x50, 0x90)));
		profiles.put("profile_2", new Profile("profile_2", "SubStream", 320, 240, new Color(0x20, 0x80, 0x40)));
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(loopback, requestedPort), 0);
		executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "StandInCamera-http"); t.setDaemon(true); return t; });
		server.setExecutor(executor);
		server.createContext("/onvif/device_service", this::handle);
		server.createContext("/onvif/media_service", this::handle);
		server.createContext("/onvif/ptz_service", this::handle);
		streamSocket = new ServerSocket(0, 10, loopback);
		running = true;
		lastUpdate = System.currentTimeMillis();
		server.start();
		Thread acceptor = new Thread(this::acceptStreams, "StandInCamera-stream");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		running = false;
		if (server != null)
			server.stop(0);
		if (executor != null)
			executor.shutdownNow();
		try {
			if (streamSocket != null)
				streamSocket.close();
		} catch (IOException e) {
		}
		synchronized (streamClients) {
			for (Socket s : streamClients) {
				try { s.close(); } catch (IOException e) { }
			}
			streamClients.clear();
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public int getStreamPort() {
		return streamSocket.getLocalPort();
	}

	/** Puts the camera's clock this many ms ahead of the machine's (behind if negative). */
	public void setClockOffset(long ms) {
		clockOffset = ms;
	}

	public List<String> getLog() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** Current {pan, tilt, zoom}. */
	public synchronized double[] getPosition() {
		updatePosition();
		return new double[] { pan, tilt, zoom };
	}

	private void log(String entry) {
		synchronized (log) {
			log.add(entry);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// SOAP over HTTP

	private static class Fault extends Exception {
		final int status;
		final String code, subcode;
		final boolean challenge;
		Fault(int status, String code, String subcode, String reason, boolean challenge) {
			super(reason);
			this.status = status; this.code = code; this.subcode = subcode; this.challenge = challenge;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		int status = 200;
		String reply;
		String op = "?";
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new Fault(405, "env:Sender", "ter:InvalidArgVal", "POST only", false);
			Document doc = null;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				DocumentBuilder db = f.newDocumentBuilder();
				db.setErrorHandler(new DefaultHandler());
				doc = db.parse(new ByteArrayInputStream(body));
			} catch (Exception e) {
				// Checked after authentication, so an empty probe (as curl --digest sends) gets the challenge.
			}
			Element bodyEl = doc == null ? null : first(doc.getDocumentElement(), "Body");
			Element opEl = bodyEl == null ? null : firstChildElement(bodyEl);
			if (opEl != null)
				op = opEl.getLocalName();
			String auth = authenticate(ex, doc, op);
			if (doc == null)
				throw new Fault(400, "env:Sender", "ter:WellFormed", "Not well-formed XML", false);
			if (opEl == null)
				throw new Fault(400, "env:Sender", "ter:InvalidArgVal", "No operation", false);
			reply = envelope(dispatch(op, opEl, auth));
		} catch (Fault f) {
			status = f.status;
			log(op + " FAULT " + f.status + " " + f.subcode + " (" + f.getMessage() + ")");
			if (f.challenge) {
				byte[] nonce = new byte[16];
				random.nextBytes(nonce);
				ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
						+ hex(nonce) + "\", algorithm=MD5");
			}
			reply = envelope("<SOAP-ENV:Fault><SOAP-ENV:Code><SOAP-ENV:Value>" + f.code
					+ "</SOAP-ENV:Value><SOAP-ENV:Subcode><SOAP-ENV:Value>" + f.subcode
					+ "</SOAP-ENV:Value></SOAP-ENV:Subcode></SOAP-ENV:Code><SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en\">"
					+ f.getMessage() + "</SOAP-ENV:Text></SOAP-ENV:Reason></SOAP-ENV:Fault>");
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Returns how the request was authenticated: "none", "wsse" or "http-digest". */
	private String authenticate(HttpExchange ex, Document doc, String op) throws Fault {
		Element token = doc == null ? null : first(doc.getDocumentElement(), "UsernameToken");
		if (token != null) {
			String name = text(token, "Username");
			String digest = text(token, "Password");
			String nonce = text(token, "Nonce");
			String created = text(token, "Created");
			String expected;
			long skew;
			try {
				skew = created == null ? 0 : Instant.parse(created.trim()).toEpochMilli() - (System.currentTimeMillis() + clockOffset);
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(Base64.getDecoder().decode(nonce == null ? "" : nonce.trim()));
				sha1.update((created == null ? "" : created.trim()).getBytes(StandardCharsets.UTF_8));
				sha1.update(password.getBytes(StandardCharsets.UTF_8));
				expected = Base64.getEncoder().encodeToString(sha1.digest());
			} catch (Exception e) {
				expected = null;
				skew = 0;
			}
			if (!user.equals(name) || expected == null || digest == null || !expected.equals(digest.trim()))
				throw new Fault(401, "env:Sender", "ter:NotAuthorized", "WS-Security user or digest is wrong", false);
			if (Math.abs(skew) > 300000)
				throw new Fault(401, "env:Sender", "ter:NotAuthorized", "WS-Security created time is off the camera's clock", false);
			return "wsse";
		}
		if (op.equals("GetSystemDateAndTime") || op.equals("GetCapabilities"))
			return "none";
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Digest ") && httpDigestValid(header.substring(7), ex.getRequestMethod()))
			return "http-digest";
		throw new Fault(401, "env:Sender", "ter:NotAuthorized", "Authentication required", true);
	}

	private boolean httpDigestValid(String params, String method) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(params);
		while (m.find())
			p.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));
		// The nonce and nc values are not checked against anything this camera issued, because the
		// challenge nonce is never stored, so any nonce passes here; an RFC 7616 Digest server
		// accepts only nonces it issued itself.
		if (!user.equals(p.get("username")) || p.get("nonce") == null || p.get("uri") == null || p.get("response") == null)
			return false;
		String ha1 = md5(user + ":" + p.get("realm") + ":" + password);
		String ha2 = md5(method + ":" + p.get("uri"));
		String expected = p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
				: md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		return REALM.equals(p.get("realm")) && expected.equalsIgnoreCase(p.get("response"));
	}

	private String dispatch(String op, Element req, String auth) throws Fault {
		String base = "http://127.0.0.1:" + getPort();
		switch (op) {
		case "GetSystemDateAndTime": {
			log(op + " auth=" + auth);
			long now = System.currentTimeMillis() + clockOffset;
			TimeZone zone = TimeZone.getDefault();
			int offSec = zone.getOffset(now) / 1000;
			String tz = String.format(Locale.US, "GMT%s%02d:%02d:%02d", offSec < 0 ? "-" : "+",
					Math.abs(offSec) / 3600, Math.abs(offSec) / 60 % 60, Math.abs(offSec) % 60);
			return "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime>"
					+ "<tt:DateTimeType>Manual</tt:DateTimeType><tt:DaylightSavings>" + zone.inDaylightTime(new Date(now))
					+ "</tt:DaylightSavings><tt:TimeZone><tt:TZ>" + tz + "</tt:TZ></tt:TimeZone>"
					+ "<tt:UTCDateTime>" + dateTime(now, TimeZone.getTimeZone("UTC")) + "</tt:UTCDateTime>"
					+ "<tt:LocalDateTime>" + dateTime(now, zone) + "</tt:LocalDateTime>"
					+ "</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>";
		}
		case "GetDeviceInformation":
			log(op + " auth=" + auth);
			return "<tds:GetDeviceInformationResponse><tds:Manufacturer>Stand-in</tds:Manufacturer>"
					+ "<tds:Model>StandInCamera</tds:Model><tds:FirmwareVersion>1.0.0</tds:FirmwareVersion>"
					+ "<tds:SerialNumber>SIC-0001</tds:SerialNumber><tds:HardwareId>1.0</tds:HardwareId>"
					+ "</tds:GetDeviceInformationResponse>";
		case "GetCapabilities": {
			List<String> categories = new ArrayList<String>();
			for (Element c : children(req, "Category"))
				categories.add(c.getTextContent().trim());
			if (categories.isEmpty())
				categories.add("All");
			log(op + " " + String.join(",", categories) + " auth=" + auth);
			StringBuilder sb = new StringBuilder("<tds:GetCapabilitiesResponse><tds:Capabilities>");
			boolean all = categories.contains("All");
			if (all || categories.contains("Device"))
				sb.append("<tt:Device><tt:XAddr>").append(base).append("/onvif/device_service</tt:XAddr></tt:Device>");
			if (all || categories.contains("Media"))
				sb.append("<tt:Media><tt:XAddr>").append(base).append("/onvif/media_service</tt:XAddr>")
						.append("<tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast><tt:RTP_TCP>true</tt:RTP_TCP>")
						.append("<tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP></tt:StreamingCapabilities></tt:Media>");
			if (all || categories.contains("PTZ"))
				sb.append("<tt:PTZ><tt:XAddr>").append(base).append("/onvif/ptz_service</tt:XAddr></tt:PTZ>");
			if (sb.indexOf("<tt:XAddr>") < 0)
				throw new Fault(400, "env:Receiver", "ter:NoSuchService", "No such category", false);
			return sb.append("</tds:Capabilities></tds:GetCapabilitiesResponse>").toString();
		}
		case "GetProfiles": {
			log(op + " auth=" + auth);
			StringBuilder sb = new StringBuilder("<trt:GetProfilesResponse>");
			for (Profile p : profiles.values())
				sb.append(profileXml(p));
			return sb.append("</trt:GetProfilesResponse>").toString();
		}
		case "GetStreamUri": {
			Profile p = profile(req);
			// Any StreamSetup in the request is ignored, so the same URI comes back whatever
			// transport is asked for; a real ONVIF device builds the URI for the requested stream
			// type and protocol.
			String uri = "rtsp://127.0.0.1:" + getStreamPort() + "/" + p.token;
			log(op + " " + p.token + " auth=" + auth + " -> " + uri);
			return "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>" + uri + "</tt:Uri>"
					+ "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
					+ "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>";
		}
		case "ContinuousMove": {
			Profile p = profile(req);
			Element velocity = first(req, "Velocity");
			Element pt = velocity == null ? null : first(velocity, "PanTilt");
			Element z = velocity == null ? null : first(velocity, "Zoom");
			double vx = pt == null ? 0 : number(pt.getAttribute("x"));
			double vy = pt == null ? 0 : number(pt.getAttribute("y"));
			double vz = z == null ? 0 : number(z.getAttribute("x"));
			String timeout = text(req, "Timeout");
			long until = Long.MAX_VALUE;
			if (timeout != null) {
				try {
					until = System.currentTimeMillis()
							+ DatatypeFactory.newInstance().newDuration(timeout.trim()).getTimeInMillis(new Date());
				} catch (Exception e) {
					throw new Fault(400, "env:Sender", "ter:InvalidArgVal", "Bad Timeout", false);
				}
			}
			synchronized (this) {
				updatePosition();
				vPan = vx; vTilt = vy; vZoom = vz;
				moveUntil = until;
			}
			log(op + " " + p.token + " pan=" + vx + " tilt=" + vy + " zoom=" + vz
					+ (timeout != null ? " timeout=" + timeout.trim() : "") + " auth=" + auth);
			return "<tptz:ContinuousMoveResponse/>";
		}
		case "Stop": {
			Profile p = profile(req);
			String sPt = text(req, "PanTilt"), sZ = text(req, "Zoom");
			boolean stopPt = sPt == null || sPt.trim().equals("true") || sPt.trim().equals("1");
			boolean stopZ = sZ == null || sZ.trim().equals("true") || sZ.trim().equals("1");
			synchronized (this) {
				updatePosition();
				if (stopPt) { vPan = 0; vTilt = 0; }
				if (stopZ) vZoom = 0;
			}
			log(op + " " + p.token + " panTilt=" + stopPt + " zoom=" + stopZ + " auth=" + auth);
			return "<tptz:StopResponse/>";
		}
		case "GotoPreset": {
			Profile p = profile(req);
			String preset = text(req, "PresetToken");
			synchronized (this) {
				double[] pos = preset == null ? null : presets.get(preset.trim());
				if (pos == null)
					throw new Fault(400, "env:Sender", "ter:NoToken", "No such preset: " + preset, false);
				updatePosition();
				vPan = vTilt = vZoom = 0;
				// The head reaches the preset at once, so a position read straight after
				// GotoPreset already gives the target; a real PTZ head travels there over time.
				pan = pos[0]; tilt = pos[1]; zoom = pos[2];
			}
			log(op + " " + p.token + " preset=" + preset.trim() + " auth=" + auth);
			return "<tptz:GotoPresetResponse/>";
		}
		case "SetPreset": {
			Profile p = profile(req);
			String preset = text(req, "PresetToken");
			String name = text(req, "PresetName");
			synchronized (this) {
				updatePosition();
				if (preset == null || preset.trim().isEmpty()) {
					while (presets.containsKey(String.valueOf(nextPreset)))
						nextPreset++;
					preset = String.valueOf(nextPreset);
				}
				preset = preset.trim();
				presets.put(preset, new double[] { pan, tilt, zoom });
				presetNames.put(preset, name != null ? name.trim() : "Preset " + preset);
			}
			log(op + " " + p.token + " preset=" + preset + " auth=" + auth);
			return "<tptz:SetPresetResponse><tptz:PresetToken>" + preset + "</tptz:PresetToken></tptz:SetPresetResponse>";
		}
		case "GetPresets": {
			Profile p = profile(req);
			StringBuilder sb = new StringBuilder("<tptz:GetPresetsResponse>");
			synchronized (this) {
				for (Map.Entry<String, double[]> e : presets.entrySet()) {
					double[] pos = e.getValue();
					sb.append("<tptz:Preset token=\"").append(e.getKey()).append("\"><tt:Name>")
							.append(presetNames.get(e.getKey())).append("</tt:Name><tt:PTZPosition><tt:PanTilt x=\"")
							.append(pos[0]).append("\" y=\"").append(pos[1]).append("\"/><tt:Zoom x=\"").append(pos[2])
							.append("\"/></tt:PTZPosition></tptz:Preset>");
				}
			}
			log(op + " " + p.token + " count=" + presets.size() + " auth=" + auth);
			return sb.append("</tptz:GetPresetsResponse>").toString();
		}
		default:
			throw new Fault(400, "env:Receiver", "ter:ActionNotSupported", "Not supported: " + op, false);
		}
	}

	private Profile profile(Element req) throws Fault {
		String token = text(req, "ProfileToken");
		Profile p = token == null ? null : profiles.get(token.trim());
		if (p == null)
			throw new Fault(400, "env:Sender", "ter:NoProfile", "No such profile: " + token, false);
		return p;
	}

	private static String profileXml(Profile p) {
		return "<trt:Profiles token=\"" + p.token + "\" fixed=\"true\"><tt:Name>" + p.name + "</tt:Name>"
				+ "<tt:VideoSourceConfiguration token=\"vsc_1\"><tt:Name>VideoSource</tt:Name><tt:UseCount>2</tt:UseCount>"
				+ "<tt:SourceToken>vs_1</tt:SourceToken><tt:Bounds x=\"0\" y=\"0\" width=\"640\" height=\"480\"/>"
				+ "</tt:VideoSourceConfiguration>"
				+ "<tt:VideoEncoderConfiguration token=\"vec_" + p.token + "\"><tt:Name>" + p.name + "</tt:Name>"
				+ "<tt:UseCount>1</tt:UseCount><tt:Encoding>JPEG</tt:Encoding><tt:Resolution><tt:Width>" + p.width
				+ "</tt:Width><tt:Height>" + p.height + "</tt:Height></tt:Resolution><tt:Quality>5</tt:Quality>"
				+ "<tt:RateControl><tt:FrameRateLimit>5</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval>"
				+ "<tt:BitrateLimit>2048</tt:BitrateLimit></tt:RateControl><tt:SessionTimeout>PT60S</tt:SessionTimeout>"
				+ "</tt:VideoEncoderConfiguration>"
				+ "<tt:PTZConfiguration token=\"ptz_1\"><tt:Name>PTZ</tt:Name><tt:UseCount>2</tt:UseCount>"
				+ "<tt:NodeToken>ptznode_1</tt:NodeToken>"
				+ "<tt:PanTiltLimits><tt:Range><tt:URI>http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace</tt:URI>"
				+ "<tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange>"
				+ "<tt:YRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:YRange></tt:Range></tt:PanTiltLimits>"
				+ "<tt:ZoomLimits><tt:Range><tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/PositionGenericSpace</tt:URI>"
				+ "<tt:XRange><tt:Min>0</tt:Min><tt:Max>1</tt:Max></tt:XRange></tt:Range></tt:ZoomLimits>"
				+ "</tt:PTZConfiguration></trt:Profiles>";
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\""
				+ " xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\""
				+ " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
				+ " xmlns:ter=\"http://www.onvif.org/ver10/error\"><SOAP-ENV:Body>" + body
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String dateTime(long ms, TimeZone zone) {
		Calendar c = Calendar.getInstance(zone, Locale.US);
		c.setTimeInMillis(ms);
		return "<tt:Time><tt:Hour>" + c.get(Calendar.HOUR_OF_DAY) + "</tt:Hour><tt:Minute>" + c.get(Calendar.MINUTE)
				+ "</tt:Minute><tt:Second>" + c.get(Calendar.SECOND) + "</tt:Second></tt:Time><tt:Date><tt:Year>"
				+ c.get(Calendar.YEAR) + "</tt:Year><tt:Month>" + (c.get(Calendar.MONTH) + 1) + "</tt:Month><tt:Day>"
				+ c.get(Calendar.DAY_OF_MONTH) + "</tt:Day></tt:Date>";
	}

	/** Moves the PTZ state on to now at the current velocity; caller holds this. */
	private void updatePosition() {
		long now = System.currentTimeMillis();
		long end = Math.min(now, moveUntil);
		if (end > lastUpdate) {
			double dt = (end - lastUpdate) / 1000.0;
			pan = clamp(pan + vPan * MOVE_RATE * dt, -1, 1);
			tilt = clamp(tilt + vTilt * MOVE_RATE * dt, -1, 1);
			zoom = clamp(zoom + vZoom * MOVE_RATE * dt, 0, 1);
		}
		if (now >= moveUntil) {
			vPan = vTilt = vZoom = 0;
			moveUntil = Long.MAX_VALUE;
		}
		lastUpdate = now;
	}

	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	private static double number(String s) throws Fault {
		try {
			return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new Fault(400, "env:Sender", "ter:InvalidArgVal", "Bad number: " + s, false);
		}
	}

	private static Element first(Element root, String localName) {
		NodeList list = root.getElementsByTagNameNS("*", localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static List<Element> children(Element root, String localName) {
		List<Element> out = new ArrayList<Element>();
		NodeList list = root.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < list.getLength(); i++)
			out.add((Element) list.item(i));
		return out;
	}

	private static Element firstChildElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return (Element) n;
		return null;
	}

	private static String text(Element root, String localName) {
		Element e = first(root, localName);
		return e == null ? null : e.getTextContent();
	}

	private static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------------
	// Stream

	private void acceptStreams() {
		while (running) {
			try {
				Socket s = streamSocket.accept();
				synchronized (streamClients) {
					streamClients.add(s);
				}
				Thread t = new Thread(() -> serveStream(s), "StandInCamera-frames");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveStream(Socket s) {
		int frames = 0;
		String uri = "?";
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n' && line.size() < 1024)
				line.write(c);
			String[] parts = line.toString("UTF-8").trim().split(" ");
			Profile p = null;
			// Only this one-line request is understood; a real RTSP server (RFC 2326) works
			// through OPTIONS, DESCRIBE, SETUP and PLAY requests with CSeq headers and sends the
			// media over RTP, not as these framed JPEGs.
			if (parts.length == 3 && parts[0].equals("PLAY")) {
				uri = parts[1];
				p = profiles.get(uri.substring(uri.lastIndexOf('/') + 1));
			}
			if (line.size() == 0)
				return;
			if (p == null || !user.equals(parts[2])) {
				log("PLAY refused: " + line.toString("UTF-8").trim());
				return;
			}
			log("PLAY " + uri + " user=" + parts[2]);
			byte[] jpeg = jpeg(p);
			OutputStream out = s.getOutputStream();
			byte[] header = new byte[16];
			header[0] = 'J'; header[1] = 'F'; header[2] = 'R'; header[3] = 'M';
			putInt(header, 12, jpeg.length);
			while (running) {
				putInt(header, 8, (int) (System.currentTimeMillis() / 1000));
				out.write(header);
				out.write(jpeg);
				out.flush();
				frames++;
				Thread.sleep(FRAME_INTERVAL_MS);
			}
		} catch (IOException | InterruptedException e) {
			// Client went away.
		} finally {
			if (frames > 0)
				log("PLAY end " + uri + " frames=" + frames);
			try { s.close(); } catch (IOException e) { }
			synchronized (streamClients) {
				streamClients.remove(s);
			}
		}
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	private static final String[] GLYPH_C = { "01110", "10001", "10000", "10000", "10000", "10001", "01110" };
	private static final String[] GLYPH_A = { "01110", "10001", "10001", "11111", "10001", "10001", "10001" };
	private static final String[] GLYPH_M = { "10001", "11011", "10101", "10101", "10001", "10001", "10001" };

	/** A solid colour with "CAM" drawn in blocks (no fonts needed). */
	private static synchronized byte[] jpeg(Profile p) throws IOException {
		if (p.jpeg == null) {
			BufferedImage img = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(p.colour);
			g.fillRect(0, 0, p.width, p.height);
			g.setColor(Color.WHITE);
			int cell = Math.max(1, p.width / 40);
			int x = (p.width - 17 * cell) / 2, y = (p.height - 7 * cell) / 2;
			for (String[] glyph : new String[][] { GLYPH_C, GLYPH_A, GLYPH_M }) {
				for (int row = 0; row < 7; row++)
					for (int col = 0; col < 5; col++)
						if (glyph[row].charAt(col) == '1')
							g.fillRect(x + col * cell, y + row * cell, cell, cell);
				x += 6 * cell;
			}
			g.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", bos);
			p.jpeg = bos.toByteArray();
		}
		return p.jpeg;
	}
}
