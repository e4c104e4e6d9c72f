/*
 * Stand-in for a DVR (stand-in DVR): a small HTTP device on 127.0.0.1 that answers the requests the viewer's DVR
 * client sends (DDNSLookupRequest, SyncHttpRequest, AsynHttpRequest via DVRHttpCmder, the
 * regPNS.set push registration and the DVRStreamer live stream), in the formats their parsers read.
 * It keeps its own state: user, password, channel count and titles, model and brand ids, MAC, a
 * THREAD_ID counter, push registrations, the recordings' time range, the event log, the domes
 * (protocol, id, motion, speed, last preset per channel) and the logged-in sessions (shown
 * channels, bandwidth, audio, stream type, live or playback with its position, speed and pause).
 * Only the JDK is used.
 *
 * Requests answered now:
 *   GET /info.get?DeviceInfo              no auth; 200 with the device's ids (the client only needs 200)
 *   GET /info.get?MAC                     no auth; "MAC=[xx:xx:xx:xx:xx:xx]" (MAC at chars 5..21)
 *   GET /auth/login                       HTTP Basic: no or wrong Authorization -> 401 with
 *                                         WWW-Authenticate: Basic; right one -> login page with
 *                                         ID=[thread] (first), MODEL_ID, BRAND_ID, CHANNELS,
 *                                         CAMERA_TITLE=[t1,..,tn,], TOTAL_PPS, HW_VER, SW_VER ... and
 *                                         a new session
 *   GET /regPNS.set?ON|OFF&type=..&IP=..&ID=..   keeps the push registration; "Success"
 *   GET /showch.set?chN=0|1|2&..&THREAD_ID=       sets the session's shown channels; "Success"
 *   GET /bandwidth.set?LOW|MIDDLE&THREAD_ID=      sets the session's picture size; "Success"
 *   GET /Forcekick.set?ITSELF&THREAD_ID=          ends the session and its streams; "Success"
 *   GET /video.vdo?action=live&chN=1|2&..&THREAD_ID=   no auth; never-ending stream, see below
 *   GET /showpbch.set?chN=0|1|2&..&THREAD_ID=     the same for the channels played back; "Success"
 *   GET /audio.set?ON|OFF&THREAD_ID=              the session's audio; "Success"
 *   GET /StreamType.set?VStream|NormalStream&THREAD_ID=   the session's stream type; "Success"
 *   GET /dome.set?UP|DOWN|LEFT|RIGHT|ZOOM_IN|ZOOM_OUT&PERCENTAGE=p&CH=c&DOME_ID=i&DOME_PROTOCOL=n&THREAD_ID=
 *   GET /dome.set?STOP&CH=..  /dome.set?GO_PRESET=n&CH=..    the dome of channel c (1-based) moves at
 *                                         p percent, stops, or goes to preset n; "Success", or
 *                                         "Unsupported" when c has no dome of that id and protocol
 *   GET /info.get?PBTime                  "StartTime=[s]\r\nEndTime=[s]" in epoch seconds; both 0
 *                                         when nothing is recorded (see setRecordings)
 *   GET /Playback.set?START&StartTime=s&THREAD_ID=   plays back from s ("Success"; a time outside the
 *                                         recordings gets "Out of range")
 *   GET /Playback.set?STOP&THREAD_ID=     back to live; "Success"
 *   GET /Playback.set?FastForward|FastBackward|PAUSE|RESUME&THREAD_ID=   "Success" and SPEED=[xxxN]:
 *                                         three marks, then the speed: ">> 2" forward, "<< 4"
 *                                         backward, "|| 0" paused. Forward doubles up to 32 (from
 *                                         backward it starts at 2), backward likewise down to -32,
 *                                         RESUME plays at 1. Outside playback: "Not in playback"
 *   GET /event.get?START|NEXT|PRE&THREAD_ID=   a page of up to 10 events of the log, newest first,
 *                                         as the table <tr><td>SW</td><td>NO</td><td>Time</td>
 *                                         <td>CH</td><td>Index</td><td>Type</td></tr> + one row an
 *                                         event (SW 0, NO its row on the page, Time in epoch
 *                                         seconds, CH 1-based, Index its number in the log, oldest
 *                                         1, Type Alarm|Motion|Loss); "No available items!" for an
 *                                         empty log or a page before the first or after the last
 *   GET /event.set?Index=n&THREAD_ID=     plays event n back on its channel from its time;
 *                                         "Success", or "No such event"
 *   GET /event.get?START&[CH=c&][Type=t&][&Start=s&End=e&]THREAD_ID=   the same, counting only
 *                                         the events of channel c+1 (c is 0-based), of type t (1
 *                                         Motion, 2 Loss, 3 Alarm, 0 any) and from s to e (epoch
 *                                         seconds, inclusive); NEXT and PRE page through that choice
 *   GET /info.get?RelayOutStatus          TotalRelayOut=[n] and RelayOutA=[0|1], RelayOutB=.. for its
 *                                         relay outputs
 *   GET /RelayOut.set?RELAYOUT[i]=0|1&THREAD_ID=   switches relay output i (0-based); "Success",
 *                                         or "Unsupported" for a bad index or state
 *   GET /auth/config.get                  HTTP Basic; its setup menu as the table the viewer parses
 *                                         (a header row ending "LangItem1</td></tr>", then one row
 *                                         of 12 cells per option, see configTable)
 *   GET /auth/config.set?Name=v&Name[i]=v&..&THREAD_ID=   HTTP Basic; sets options by name (spaces
 *                                         as '_', "%20" in values), all or none: "Success", or
 *                                         "Unsupported" for an unknown name or index or a bad value
 * Session commands with an unknown THREAD_ID get "Invalid THREAD_ID" (no "Success"); unknown
 * paths get 404. More commands go into the same dispatch table (see the constructor).
 *
 * Stream framing (the same text is at the top of stubs/native/streamer/dvr.c): the body of
 * /video.vdo is a sequence of frames, each a 16-byte header followed by one JPEG:
 *   bytes 0-3   ASCII "JFRM"
 *   byte  4     channel index (0-based)
 *   bytes 5-7   zero
 *   bytes 8-11  frame time, seconds since the epoch, uint32 big-endian
 *   bytes 12-15 JPEG length, uint32 big-endian
 * A header with JPEG length 0 marks the end of the recordings in playback; no JPEG follows it.
 * About 5 frames a second are sent for each shown channel: the channels set by the session's last
 * /showch.set, or before any, those asked for in the /video.vdo query (only channels the device
 * has). Each JPEG is a solid colour per channel with the channel number (1-based) drawn on it;
 * 176x144 at LOW bandwidth, 352x288 at MIDDLE. While the session plays back, the frames carry the
 * playback position as their time and a darker colour. Playing forward past the end of the
 * recordings, the stream sends that mark in place of the frames (which also keeps it open).
 *
 * getRequests() returns every request line received, in order (e.g. "GET /auth/login HTTP/1.1";
 * an authenticated request shows twice: the challenged try and the retry).
 */
package com.jalsaria.stubs.dvr;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class StandInDvr {

	/** One parsed request. */
	static class Request {
		String line, method, path, query = "";
		/** query tokens in order: "KEY" -> "" or "k=v" -> "v" */
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();
		String firstToken() {
			return params.isEmpty() ? "" : params.keySet().iterator().next();
		}
	}

	/** One response; body null means the handler has written the reply itself. */
	static class Reply {
		int status;
		String body;
		String extraHeaders = "";
		Reply(int status, String body) { this.status = status; this.body = body; }
	}

	interface Handler {
		Reply handle(Request req, Socket sock, OutputStream out) throws IOException;
	}

	/** A logged-in client, named by its THREAD_ID. */
	class Session {
		final int threadId;
		volatile Set<Integer> shown = null;       // 0-based channels from /showch.set, null = none yet
		volatile String bandwidth = "LOW";
		volatile boolean audio = false;
		volatile String streamType = "NormalStream";
		final List<Socket> streams = new ArrayList<Socket>();
		volatile boolean ended = false;
		int eventPage = 0;
		Map<String, String> eventFilter = new HashMap<String, String>();   // of the last event.get?START
		// playback: mode, and the position pbPos (epoch seconds) it had at wall time pbAt (ms)
		String mode = "LIVE";                     // LIVE, PLAYBACK or EVENT
		long pbPos, pbAt;
		int pbSpeed = 1;
		boolean pbPaused = false;
		Session(int id) { threadId = id; }

		synchronized long position() {
			long p = pbPaused ? pbPos : pbPos + pbSpeed * (System.currentTimeMillis() - pbAt) / 1000L;
			return Math.max(recFrom, Math.min(recTo, p));
		}

		synchronized void play(String newMode, long from) {
			mode = newMode;
			pbPos = from;
			pbAt = System.currentTimeMillis();
			pbSpeed = 1;
			pbPaused = false;
		}

		/** True while playing forward at the end of the recordings. */
		synchronized boolean atEnd() {
			return !mode.equals("LIVE") && !pbPaused && pbSpeed > 0 && position() >= recTo;
		}

		/** Applies a playback action and returns the SPEED text, or null outside playback. */
		synchronized String act(String action) {
			if (mode.equals("LIVE"))
				return null;
			pbPos = position();
			pbAt = System.currentTimeMillis();
			if (action.equals("PAUSE"))
				pbPaused = true;
			else {
				pbPaused = false;
				if (action.equals("FastForward"))
					pbSpeed = pbSpeed < 1 ? 2 : Math.min(32, pbSpeed * 2);
				else if (action.equals("FastBackward"))
					pbSpeed = pbSpeed > -1 ? -2 : Math.max(-32, pbSpeed * 2);
				else
					pbSpeed = 1;
			}
			return pbPaused ? "|| 0" : pbSpeed < 0 ? "<< " + -pbSpeed : ">> " + pbSpeed;
		}

		synchronized boolean live() {
			return mode.equals("LIVE");
		}
	}

	/** One entry of the event log. */
	static class Event {
		final int index;                          // its number in the log, oldest 1
		final long time;                          // epoch seconds
		final int channel;                        // 1-based
		final String type;                        // Alarm, Motion or Loss
		Event(int index, long time, int channel, String type) {
			this.index = index; this.time = time; this.channel = channel; this.type = type;
		}
	}

	private final int requestedPort;
	private final String user;
	private final String password;
	private final int channels;
	private final String[] titles;
	private final int modelId = 0x78;
	private final int brandId = 1;
	private final String mac = "00:1A:2B:3C:4D:5E";
	private int threadIdCounter = 1000;
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
	/** push registrations: reg id -> "ON"/"OFF" plus the IP given */
	private final Map<String, String> pushRegistrations = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> jpegCache = new ConcurrentHashMap<String, byte[]>();
	/** recordings kept, epoch seconds; recFrom >= recTo means none */
	private volatile long recFrom, recTo;
	/** the event log, oldest first */
	private final List<Event> events = new ArrayList<Event>();
	/** relay outputs (0 off, 1 on) and the setup menu's own options (see configTable) */
	private final int[] relayOut = {0, 0};
	private String deviceName = "Stand-in DVR";
	private int autoLogout = 5, dateFormat = 0;
	/** DST start packed as month-1 (4 bits), week-1 (3), weekday (3), hour (5), minute (6): March, week 2, Sunday, 02:00 */
	private long dstStart = 2066, weeklyBackup = 176400, backupDate = 1700000000L;
	private final int[] recording;
	private static final int EVENTS_PER_PAGE = 10;
	/** per channel (0-based): dome protocol (0 = no dome) and id, and what the dome does */
	private final int[] domeProtocol, domeId, domeSpeed, domePreset;
	private final String[] domeMotion;
	private final List<String> requests = new ArrayList<String>();
	private final Map<String, Handler> dispatch = new HashMap<String, Handler>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private ServerSocket server;
	private volatile boolean running;

	public StandInDvr(int port, String user, String password, int channels) {
		this.requestedPort = port;
		this.user = user;
		this.password = password;
		this.channels = channels;
		titles = new String[channels];
		for (int i = 0; i < channels; i++)
			titles[i] = "Cam" + (i + 1);
		recording = new int[channels];
		java.util.Arrays.fill(recording, 1);
		// A day of recordings up to now, an event every 50 minutes over it, and a dome on channel 2.
		recTo = System.currentTimeMillis() / 1000L;
		recFrom = recTo - 24 * 3600;
		String[] kinds = {"Motion", "Alarm", "Loss"};
		for (int i = 0; i < 25; i++)
			addEvent(recFrom + 1800 + i * 3000L, i % channels + 1, kinds[i % 3]);
		domeProtocol = new int[channels];
		domeId = new int[channels];
		domeSpeed = new int[channels];
		domePreset = new int[channels];
		domeMotion = new String[channels];
		java.util.Arrays.fill(domeMotion, "STOP");
		if (channels >= 2)
			setDome(2, 1, 1);
		// Keys are "<path>?<first query token>" or "<path>"; the first form is tried first.
		dispatch.put("/info.get?DeviceInfo", (r, s, o) -> deviceInfo());
		dispatch.put("/info.get?MAC", (r, s, o) -> new Reply(200, "MAC=[" + mac + "]\r\n"));
		dispatch.put("/auth/login", (r, s, o) -> login(r));
		dispatch.put("/regPNS.set", (r, s, o) -> regPns(r));
		dispatch.put("/showch.set", (r, s, o) -> withSession(r, ses -> showChannels(r, ses)));
		dispatch.put("/bandwidth.set", (r, s, o) -> withSession(r, ses -> bandwidth(r, ses)));
		dispatch.put("/Forcekick.set", (r, s, o) -> withSession(r, this::forceKick));
		dispatch.put("/video.vdo", this::video);
		dispatch.put("/showpbch.set", (r, s, o) -> withSession(r, ses -> showChannels(r, ses)));
		dispatch.put("/audio.set", (r, s, o) -> withSession(r, ses -> audio(r, ses)));
		dispatch.put("/StreamType.set", (r, s, o) -> withSession(r, ses -> streamType(r, ses)));
		dispatch.put("/dome.set", (r, s, o) -> withSession(r, ses -> dome(r)));
		dispatch.put("/info.get?PBTime", (r, s, o) -> pbTime());
		dispatch.put("/Playback.set", (r, s, o) -> withSession(r, ses -> playback(r, ses)));
		dispatch.put("/event.get", (r, s, o) -> withSession(r, ses -> eventPage(r, ses)));
		dispatch.put("/event.set", (r, s, o) -> withSession(r, ses -> playEvent(r, ses)));
		dispatch.put("/info.get?RelayOutStatus", (r, s, o) -> relayStatus());
		dispatch.put("/RelayOut.set", (r, s, o) -> withSession(r, ses -> setRelay(r)));
		dispatch.put("/auth/config.get", (r, s, o) -> authorized(r) ? new Reply(200, configTable()) : challenge());
		dispatch.put("/auth/config.set", (r, s, o) -> authorized(r) ? withSession(r, ses -> setConfig(r)) : challenge());
	}

	/** Sets the recordings' time range in epoch seconds; from >= to leaves the device with none. */
	public void setRecordings(long from, long to) {
		recFrom = from;
		recTo = to;
	}

	/** Logs an event (type Alarm, Motion or Loss) on a 1-based channel at an epoch second. */
	public void addEvent(long time, int channel, String type) {
		synchronized (events) {
			events.add(new Event(events.size() + 1, time, channel, type));
		}
	}

	public void clearEvents() {
		synchronized (events) {
			events.clear();
		}
	}

	/** Gives a 1-based channel a dome of this protocol and id; protocol 0 takes it away. */
	public synchronized void setDome(int channel, int protocol, int id) {
		domeProtocol[channel - 1] = protocol;
		domeId[channel - 1] = id;
	}

	/** What the dome of a 1-based channel does: its motion (UP, ..., STOP), speed and last preset. */
	public synchronized String getDome(int channel) {
		return domeMotion[channel - 1] + " " + domeSpeed[channel - 1] + " preset " + domePreset[channel - 1];
	}

	public synchronized void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
		running = true;
		Thread t = new Thread(this::acceptLoop, "stand-in-dvr-accept");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		running = false;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Session s : sessions.values())
			s.ended = true;
		sessions.clear();
		for (Socket s : sockets)
			closeQuietly(s);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/**
	 * The text of the QR code the device shows for adding it to a viewer:
	 * "http://127.0.0.1:<port>/<account>", where account is "user\npassword" with each byte XOR-ed
	 * with byte i % 6 of the MAC (the one /info.get?MAC answers), then Base64.
	 */
	public String getQrText() {
		byte[] account = (user + "\n" + password).getBytes(StandardCharsets.UTF_8);
		String[] macBytes = mac.split(":");
		for (int i = 0; i < account.length; i++)
			account[i] ^= (byte) Integer.parseInt(macBytes[i % 6], 16);
		return "http://127.0.0.1:" + getPort() + "/" + Base64.getEncoder().encodeToString(account);
	}

	// ---------------------------------------------------------------- connection handling

	private void acceptLoop() {
		while (running) {
			try {
				final Socket s = server.accept();
				sockets.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in-dvr-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	/** Serves keep-alive requests on one connection until it closes or a stream takes it over. */
	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (running) {
				Request req = readRequest(in);
				if (req == null)
					break;
				synchronized (requests) {
					requests.add(req.line);
				}
				Handler h = dispatch.get(req.path + "?" + req.firstToken());
				if (h == null)
					h = dispatch.get(req.path);
				Reply reply = h == null ? new Reply(404, "Not Found\r\n") : h.handle(req, s, out);
				if (reply == null || reply.body == null)
					break;                      // the handler wrote its own reply (stream)
				byte[] body = reply.body.getBytes(StandardCharsets.ISO_8859_1);
				String head = "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
						+ "Content-Type: text/html\r\n" + reply.extraHeaders
						+ "Content-Length: " + body.length + "\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
				if ("close".equalsIgnoreCase(req.headers.get("connection")))
					break;
			}
		} catch (IOException e) {
			// client went away
		} finally {
			closeQuietly(s);
			sockets.remove(s);
		}
	}

	private static Request readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		while (line != null && line.isEmpty())
			line = readLine(in);
		if (line == null)
			return null;
		Request r = new Request();
		r.line = line;
		String[] parts = line.split(" ");
		r.method = parts[0];
		String target = parts.length > 1 ? parts[1] : "/";
		if (target.startsWith("http://")) {                  // absolute form: keep path and query
			int slash = target.indexOf('/', 7);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			r.query = target.substring(q + 1);
			for (String tok : r.query.split("&")) {
				if (tok.isEmpty())
					continue;
				int eq = tok.indexOf('=');
				if (eq < 0)
					r.params.put(tok, "");
				else
					r.params.put(tok.substring(0, eq), tok.substring(eq + 1));
			}
		}
		String h;
		while ((h = readLine(in)) != null && !h.isEmpty()) {
			int c = h.indexOf(':');
			if (c > 0)
				r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
		}
		return r;
	}

	/** One header line of a request, without its line end; null at the end of the stream. */
	public static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n')
				return sb.toString();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		default: return "Not Found";
		}
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---------------------------------------------------------------- requests

	private Reply deviceInfo() {
		return new Reply(200, "MODEL_ID=[" + modelId + "]\r\nBRAND_ID=[" + brandId + "]\r\nCHANNELS=["
				+ channels + "]\r\nMAC=[" + mac + "]\r\n");
	}

	private boolean authorized(Request r) {
		String auth = r.headers.get("authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		String given;
		try {
			given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return given.equals(user + ":" + password);
	}

	private Reply challenge() {
		Reply r = new Reply(401, "<html><body>401 Unauthorized</body></html>\r\n");
		r.extraHeaders = "WWW-Authenticate: Basic realm=\"DVR\"\r\n";
		return r;
	}

	private Reply login(Request r) {
		if (!authorized(r))
			return challenge();
		Session s;
		synchronized (this) {
			s = new Session(++threadIdCounter);
		}
		sessions.put(s.threadId, s);
		StringBuilder page = new StringBuilder("<html><body>\r\n");
		page.append("ID=[").append(s.threadId).append("]\r\n");
		page.append("MODEL_ID=[").append(modelId).append("]\r\n");
		page.append("BRAND_ID=[").append(brandId).append("]\r\n");
		page.append("CHANNELS=[").append(channels).append("]\r\n");
		page.append("TOTAL_IPCAM_NUM=[0]\r\n");
		page.append("CAMERA_TITLE=[").append(list(titles)).append("]\r\n");
		String[] cells = new String[channels];
		synchronized (this) {
			for (int c = 0; c < channels; c++)
				cells[c] = String.valueOf(domeProtocol[c]);
			page.append("DOME_PROTOCOL=[").append(list(cells)).append("]\r\n");
			for (int c = 0; c < channels; c++)
				cells[c] = String.valueOf(domeId[c]);
			page.append("DOME_ID=[").append(list(cells)).append("]\r\n");
		}
		page.append("TOTAL_PPS=[").append(channels * 30).append(".0]\r\n");
		page.append("DualStream=[1]\r\n");
		page.append("HW_VER=[1.0]\r\nSW_VER=[1000-8900]\r\n");
		page.append("</body></html>\r\n");
		return new Reply(200, page.toString());
	}

	private static String list(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (String it : items)
			sb.append(it).append(',');
		return sb.toString();
	}

	private Reply regPns(Request r) {
		String state = r.params.containsKey("ON") ? "ON" : r.params.containsKey("OFF") ? "OFF" : "";
		pushRegistrations.put(String.valueOf(r.params.get("ID")), state + " " + r.params.get("IP"));
		return new Reply(200, "Success\r\n");
	}

	interface SessionCommand {
		Reply run(Session s) throws IOException;
	}

	private Reply withSession(Request r, SessionCommand cmd) throws IOException {
		Session s = session(r);
		if (s == null)
			return new Reply(200, "Invalid THREAD_ID\r\n");
		return cmd.run(s);
	}

	private Session session(Request r) {
		try {
			return sessions.get(Integer.parseInt(r.params.get("THREAD_ID")));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Channels given as chN=1|2 are shown, chN=0 or absent are not. */
	private Set<Integer> channelsIn(Request r) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (int c = 0; c < channels; c++) {
			String v = r.params.get("ch" + (c + 1));
			if (v != null && !v.isEmpty() && !v.equals("0"))
				set.add(c);
		}
		return set;
	}

	private Reply showChannels(Request r, Session s) {
		s.shown = channelsIn(r);
		return new Reply(200, "Success\r\n");
	}

	private Reply bandwidth(Request r, Session s) {
		if (r.params.containsKey("LOW"))
			s.bandwidth = "LOW";
		else if (r.params.containsKey("MIDDLE"))
			s.bandwidth = "MIDDLE";
		else
			return new Reply(200, "Unsupported\r\n");
		return new Reply(200, "Success\r\n");
	}

	private Reply forceKick(Session s) {
		s.ended = true;
		sessions.remove(s.threadId);
		synchronized (s.streams) {
			for (Socket sock : s.streams)
				closeQuietly(sock);
		}
		return new Reply(200, "Success\r\n");
	}

	private Reply audio(Request r, Session s) {
		if (!r.params.containsKey("ON") && !r.params.containsKey("OFF"))
			return new Reply(200, "Unsupported\r\n");
		s.audio = r.params.containsKey("ON");
		return new Reply(200, "Success\r\n");
	}

	private Reply streamType(Request r, Session s) {
		String type = r.firstToken();
		if (!type.equals("VStream") && !type.equals("NormalStream"))
			return new Reply(200, "Unsupported\r\n");
		s.streamType = type;
		return new Reply(200, "Success\r\n");
	}

	private static final Set<String> DOME_MOVES = new java.util.HashSet<String>(
			java.util.Arrays.asList("UP", "DOWN", "LEFT", "RIGHT", "ZOOM_IN", "ZOOM_OUT"));

	private synchronized Reply dome(Request r) {
		int c;
		try {
			c = Integer.parseInt(r.params.get("CH")) - 1;
		} catch (NumberFormatException e) {
			return new Reply(200, "Unsupported\r\n");
		}
		if (c < 0 || c >= channels || domeProtocol[c] == 0
				|| !String.valueOf(domeProtocol[c]).equals(r.params.get("DOME_PROTOCOL"))
				|| !String.valueOf(domeId[c]).equals(r.params.get("DOME_ID")))
			return new Reply(200, "Unsupported\r\n");
		String action = r.firstToken();
		if (DOME_MOVES.contains(action)) {
			try {
				domeSpeed[c] = Integer.parseInt(r.params.get("PERCENTAGE"));
			} catch (NumberFormatException e) {
				return new Reply(200, "Unsupported\r\n");
			}
			domeMotion[c] = action;
		} else if (action.equals("STOP"))
			domeMotion[c] = "STOP";
		else if (action.equals("GO_PRESET")) {
			try {
				domePreset[c] = Integer.parseInt(r.params.get("GO_PRESET"));
			} catch (NumberFormatException e) {
				return new Reply(200, "Unsupported\r\n");
			}
			domeMotion[c] = "STOP";
		} else
			return new Reply(200, "Unsupported\r\n");
		return new Reply(200, "Success\r\n");
	}

	private boolean hasRecordings() {
		return recFrom < recTo;
	}

	private Reply pbTime() {
		long from = recFrom, to = recTo;
		if (from >= to)
			from = to = 0;
		return new Reply(200, "StartTime=[" + from + "]\r\nEndTime=[" + to + "]\r\n");
	}

	private Reply playback(Request r, Session s) {
		String action = r.firstToken();
		if (action.equals("START")) {
			long t;
			try {
				t = Long.parseLong(r.params.get("StartTime"));
			} catch (NumberFormatException e) {
				return new Reply(200, "Unsupported\r\n");
			}
			if (!hasRecordings() || t < recFrom || t > recTo)
				return new Reply(200, "Out of range\r\n");
			s.play("PLAYBACK", t);
			return new Reply(200, "Success\r\n");
		}
		if (action.equals("STOP")) {
			s.play("LIVE", 0);
			return new Reply(200, "Success\r\n");
		}
		if (!action.equals("FastForward") && !action.equals("FastBackward") && !action.equals("PAUSE")
				&& !action.equals("RESUME"))
			return new Reply(200, "Unsupported\r\n");
		String speed = s.act(action);
		if (speed == null)
			return new Reply(200, "Not in playback\r\n");
		return new Reply(200, "Success\r\nSPEED=[" + speed + "]\r\n");
	}

	private Reply eventPage(Request r, Session s) {
		String which = r.firstToken();
		List<Event> page = new ArrayList<Event>();
		synchronized (events) {
			if (which.equals("START"))
				s.eventFilter = r.params;
			List<Event> chosen = new ArrayList<Event>();
			for (Event e : events)
				if (fits(e, s.eventFilter))
					chosen.add(e);
			int pages = (chosen.size() + EVENTS_PER_PAGE - 1) / EVENTS_PER_PAGE;
			int want = which.equals("NEXT") ? s.eventPage + 1 : which.equals("PRE") ? s.eventPage - 1 : 0;
			if (want < 0 || want >= pages)
				return new Reply(200, "No available items!\r\n");
			s.eventPage = want;
			// newest first: page 0 holds the last EVENTS_PER_PAGE entries of the log
			for (int i = chosen.size() - 1 - want * EVENTS_PER_PAGE; i >= 0 && page.size() < EVENTS_PER_PAGE; i--)
				page.add(chosen.get(i));
		}
		StringBuilder t = new StringBuilder("<html><body><table>\r\n");
		t.append("<tr><td>SW</td><td>NO</td><td>Time</td><td>CH</td><td>Index</td><td>Type</td></tr>\r\n");
		for (int i = 0; i < page.size(); i++) {
			Event e = page.get(i);
			t.append("<tr><td>0</td><td>").append(i + 1).append("</td><td>").append(e.time).append("</td><td>")
					.append(e.channel).append("</td><td>").append(e.index).append("</td><td>").append(e.type)
					.append("</td></tr>\r\n");
		}
		t.append("</table></body></html>\r\n");
		return new Reply(200, t.toString());
	}

	/** Whether an event fits the filter of an /event.get?START (CH 0-based, Type, Start..End). */
	private static boolean fits(Event e, Map<String, String> f) {
		try {
			if (f.containsKey("CH") && Integer.parseInt(f.get("CH")) != e.channel - 1)
				return false;
			int type = 1 + java.util.Arrays.asList("Motion", "Loss", "Alarm").indexOf(e.type);
			if (f.containsKey("Type") && !f.get("Type").equals("0") && Integer.parseInt(f.get("Type")) != type)
				return false;
			return !f.containsKey("Start") || !f.containsKey("End")
					|| (e.time >= Long.parseLong(f.get("Start")) && e.time <= Long.parseLong(f.get("End")));
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	private Reply playEvent(Request r, Session s) {
		Event found = null;
		synchronized (events) {
			for (Event e : events)
				if (String.valueOf(e.index).equals(r.params.get("Index")))
					found = e;
		}
		if (found == null)
			return new Reply(200, "No such event\r\n");
		s.play("EVENT", found.time);
		return new Reply(200, "Success\r\n");
	}

	private synchronized Reply relayStatus() {
		StringBuilder sb = new StringBuilder("TotalRelayOut=[" + relayOut.length + "]\r\n");
		for (int i = 0; i < relayOut.length; i++)
			sb.append("RelayOut").append((char) ('A' + i)).append("=[").append(relayOut[i]).append("]\r\n");
		return new Reply(200, sb.toString());
	}

	/** RELAYOUT[i]=0|1 switches output i (0-based). */
	private synchronized Reply setRelay(Request r) {
		for (int i = 0; i < relayOut.length; i++) {
			String v = r.params.get("RELAYOUT[" + i + "]");
			if ("0".equals(v) || "1".equals(v)) {
				relayOut[i] = Integer.parseInt(v);
				return new Reply(200, "Success\r\n");
			}
		}
		return new Reply(200, "Unsupported\r\n");
	}

	private static final String[] DATE_FORMATS = {"YYYY/MM/DD", "MM/DD/YYYY", "DD/MM/YYYY"};

	/**
	 * The setup menu: a header row, then per option its name (the leading spaces give its level,
	 * the name is in brackets), values (comma-terminated, one per channel for per-channel
	 * options, or "(null)"), items, value count, type, min and max (each in brackets), delta,
	 * enable, unit, language name and language items. Four groups: System Setup (Device Name,
	 * Auto Logout, Date Format), Camera Setup (a channel choice, then each channel's Title and
	 * Record), Time Setup (DST Start, Weekly Backup in seconds from Thursday 00:00, Backup Date
	 * in epoch seconds) and Exception Setup (an "Exception No." list of 2, then each one's Preset,
	 * shown only: setting it is "Unsupported"). The titles are the ones the login page gives.
	 */
	private synchronized String configTable() {
		StringBuilder t = new StringBuilder("<html><body><table>\r\n<tr><td>Name</td><td>Value</td><td>Items</td>"
				+ "<td>Count</td><td>Type</td><td>Min</td><td>Max</td><td>Delta</td><td>Enable</td><td>Unit</td>"
				+ "<td>LangName1</td><td>LangItem1</td></tr>\r\n");
		String[] rec = new String[channels];
		for (int c = 0; c < channels; c++)
			rec[c] = String.valueOf(recording[c]);
		configRow(t, "[System Setup]", null, null, "MENU", "", "");
		configRow(t, " [Device Name]", new String[] {deviceName}, null, "VIRTKB", "", "");
		configRow(t, " [Auto Logout]", new String[] {"" + autoLogout}, null, "INT", "[0]", "[60]");
		configRow(t, " [Date Format]", new String[] {"" + dateFormat}, DATE_FORMATS, "STR", "[0]", "[2]");
		configRow(t, "[Camera Setup]", null, null, "MENU", "", "");
		configRow(t, " [Camera Select]", new String[] {"0"}, null, "CAMSEL", "[0]", "[" + (channels - 1) + "]");
		configRow(t, " [Title]", titles, null, "VIRTKB", "", "");
		configRow(t, " [Record]", rec, null, "ONOFF", "[0]", "[1]");
		configRow(t, "[Time Setup]", null, null, "MENU", "", "");
		configRow(t, " [DST Start]", new String[] {"" + dstStart}, null, "DST", "", "");
		configRow(t, " [Weekly Backup]", new String[] {"" + weeklyBackup}, null, "WEEKTIME", "", "");
		configRow(t, " [Backup Date]", new String[] {"" + backupDate}, null, "DATEONLY", "", "");
		configRow(t, "[Exception Setup]", null, null, "MENU", "", "");
		configRow(t, " [Exception No.]", null, new String[] {"1", "2"}, "STR", "[0]", "[1]");
		configRow(t, " [Exception Preset]", new String[] {"3", "7"}, null, "INT", "[0]", "[64]");
		return t.append("</table></body></html>\r\n").toString();
	}

	private static void configRow(StringBuilder t, String name, String[] values, String[] items, String type,
			String min, String max) {
		t.append("<tr><td>").append(name).append("</td><td>").append(values == null ? "(null)" : list(values))
				.append("</td><td>").append(items == null ? "(null)" : list(items)).append("</td><td>")
				.append(values == null ? 0 : values.length).append("</td><td>").append(type).append("</td><td>")
				.append(min).append("</td><td>").append(max).append("</td><td></td><td>1</td><td></td><td>")
				.append(name.trim()).append("</td><td>(null)</td></tr>\r\n");
	}

	/** Name=v or Name[i]=v (spaces in names as '_', in values as %20); all apply, or none. */
	private synchronized Reply setConfig(Request r) {
		String name = deviceName;
		int logout = autoLogout, format = dateFormat;
		long dst = dstStart, weekly = weeklyBackup, date = backupDate;
		String[] newTitles = titles.clone();
		int[] rec = recording.clone();
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			String key = p.getKey(), v = p.getValue().replace("%20", " ");
			int b = key.indexOf('[');
			try {
				int i = b > 0 && key.endsWith("]") ? Integer.parseInt(key.substring(b + 1, key.length() - 1)) : -1;
				String option = b > 0 ? key.substring(0, b) : key;
				boolean text = !v.isEmpty() && v.indexOf(',') < 0, channel = i >= 0 && i < channels;
				if (option.equals("THREAD_ID"))
					continue;
				else if (option.equals("Device_Name") && i < 0 && text)
					name = v;
				else if (option.equals("Auto_Logout") && i < 0 && inRange(v, 60))
					logout = Integer.parseInt(v);
				else if (option.equals("Date_Format") && i < 0 && inRange(v, DATE_FORMATS.length - 1))
					format = Integer.parseInt(v);
				else if (option.equals("Title") && channel && text)
					newTitles[i] = v;
				else if (option.equals("Record") && channel && inRange(v, 1))
					rec[i] = Integer.parseInt(v);
				else if (option.equals("DST_Start") && i < 0 && Long.parseLong(v) >= 0)
					dst = Long.parseLong(v);
				else if (option.equals("Weekly_Backup") && i < 0 && inRange(v, 7 * 86400 - 1))
					weekly = Long.parseLong(v);
				else if (option.equals("Backup_Date") && i < 0 && Long.parseLong(v) >= 0)
					date = Long.parseLong(v);
				else
					return new Reply(200, "Unsupported\r\n");
			} catch (NumberFormatException e) {
				return new Reply(200, "Unsupported\r\n");
			}
		}
		deviceName = name;
		autoLogout = logout;
		dateFormat = format;
		dstStart = dst;
		weeklyBackup = weekly;
		backupDate = date;
		System.arraycopy(newTitles, 0, titles, 0, channels);
		System.arraycopy(rec, 0, recording, 0, channels);
		return new Reply(200, "Success\r\n");
	}

	private static boolean inRange(String v, int max) {
		int n = Integer.parseInt(v);
		return n >= 0 && n <= max;
	}

	private Reply video(Request r, Socket sock, OutputStream out) throws IOException {
		Session s = session(r);
		if (s == null || !"live".equals(r.params.get("action")))
			return new Reply(404, "Not Found\r\n");
		Set<Integer> asked = channelsIn(r);
		synchronized (s.streams) {
			s.streams.add(sock);
		}
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
				+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		try {
			while (running && !s.ended) {
				long t0 = System.currentTimeMillis();
				Set<Integer> now = s.shown != null ? s.shown : asked;
				boolean live = s.live();
				long secs = live ? System.currentTimeMillis() / 1000L : s.position();
				if (!s.atEnd())
					for (int c : now)
						writeFrame(out, c, secs, jpeg(c, s.bandwidth, live));
				else
					writeFrame(out, 0, secs, new byte[0]);        // the end mark, in place of the frames
				out.flush();
				long wait = 200 - (System.currentTimeMillis() - t0);
				if (wait > 0)
					Thread.sleep(wait);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (s.streams) {
				s.streams.remove(sock);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- frames

	private static void writeFrame(OutputStream out, int channel, long secs, byte[] jpeg) throws IOException {
		byte[] h = new byte[16];
		h[0] = 'J'; h[1] = 'F'; h[2] = 'R'; h[3] = 'M';
		h[4] = (byte) channel;
		putU32(h, 8, secs);
		putU32(h, 12, jpeg.length);
		out.write(h);
		out.write(jpeg);
	}

	private static void putU32(byte[] b, int off, long v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	/** 3x5 glyphs for 0-9, one row per 3 bits. */
	private static final int[][] DIGITS = {
		{7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
		{7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7} };

	private byte[] jpeg(int channel, String bandwidth, boolean live) throws IOException {
		String key = channel + "/" + bandwidth + "/" + live;
		byte[] cached = jpegCache.get(key);
		if (cached != null)
			return cached;
		int w = "LOW".equals(bandwidth) ? 176 : 352;
		int h = "LOW".equals(bandwidth) ? 144 : 288;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int bg = java.awt.Color.HSBtoRGB((channel * 0.13f) % 1f, 0.8f, live ? 0.7f : 0.4f) & 0xffffff;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, bg);
		String num = String.valueOf(channel + 1);
		int cell = h / 8;                               // glyph pixel size
		int x0 = (w - num.length() * 4 * cell) / 2, y0 = (h - 5 * cell) / 2;
		for (int d = 0; d < num.length(); d++) {
			int[] g = DIGITS[num.charAt(d) - '0'];
			for (int row = 0; row < 5; row++)
				for (int col = 0; col < 3; col++)
					if ((g[row] & (4 >> col)) != 0)
						for (int yy = 0; yy < cell; yy++)
							for (int xx = 0; xx < cell; xx++)
								img.setRGB(x0 + (d * 4 + col) * cell + xx, y0 + row * cell + yy, 0xffffff);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bos);
		byte[] data = bos.toByteArray();
		jpegCache.put(key, data);
		return data;
	}
}
