/*
 * Stand-in for a DVR (stand-in DVR): a small HTTP device on 127.0.0.1 that answers the requests the viewer's DVR
 * client sends (DDNSLookupRequest, SyncHttpRequest, AsynHttpRequest via DVRHttpCmder, the
 * regPNS.set push registration and the DVRStreamer live stream), in the formats their parsers read.
 * It keeps its own state: user, password, channel count and titles, model and brand ids, MAC, a
 * THREAD_ID counter, the logged-in sessions (shown channels, bandwidth) and push registrations.
 * Only the JDK is used.
 *
 * Requests answered now:
 *   GET /info.get?DeviceInfo              no auth; 200 with the device's ids (the client only needs 200)
 *   GET /info.get?MAC                     no auth; "MAC=[xx:xx:xx:xx:xx:xx]" (MAC at chars 5..21)
 *   GET /auth/login                       HTTP Basic: no or wrong Authorization -> 401 with
 *                                         WWW-Authenticate: Basic; right one -> login page with
 *                                         ID=[thread] (first), MODEL_ID, BRAND_ID, CHANNELS,
 *                                         CAMERA_TITLE=[t1,..,tn,], TOTAL_PPS ... and a new session
 *   GET /regPNS.set?ON|OFF&type=..&IP=..&ID=..   keeps the push registration; "Success"
 *   GET /showch.set?chN=0|1|2&..&THREAD_ID=       sets the session's shown channels; "Success"
 *   GET /bandwidth.set?LOW|MIDDLE&THREAD_ID=      sets the session's picture size; "Success"
 *   GET /Forcekick.set?ITSELF&THREAD_ID=          ends the session and its streams; "Success"
 *   GET /video.vdo?action=live&chN=1|2&..&THREAD_ID=   no auth; never-ending stream, see below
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
 * About 5 frames a second are sent for each shown channel: the channels set by the session's last
 * /showch.set, or before any, those asked for in the /video.vdo query (only channels the device
 * has). Each JPEG is a solid colour per channel with the channel number (1-based) drawn on it;
 * 176x144 at LOW bandwidth, 352x288 at MIDDLE.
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
	static class Session {
		final int threadId;
		volatile Set<Integer> shown = null;       // 0-based channels from /showch.set, null = none yet
		volatile String bandwidth = "LOW";
		final List<Socket> streams = new ArrayList<Socket>();
		volatile boolean ended = false;
		Session(int id) { threadId = id; }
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
		// Keys are "<path>?<first query token>" or "<path>"; the first form is tried first.
		dispatch.put("/info.get?DeviceInfo", (r, s, o) -> deviceInfo());
		dispatch.put("/info.get?MAC", (r, s, o) -> new Reply(200, "MAC=[" + mac + "]\r\n"));
		dispatch.put("/auth/login", (r, s, o) -> login(r));
		dispatch.put("/regPNS.set", (r, s, o) -> regPns(r));
		dispatch.put("/showch.set", (r, s, o) -> withSession(r, ses -> showChannels(r, ses)));
		dispatch.put("/bandwidth.set", (r, s, o) -> withSession(r, ses -> bandwidth(r, ses)));
		dispatch.put("/Forcekick.set", (r, s, o) -> withSession(r, this::forceKick));
		dispatch.put("/video.vdo", this::video);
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

	private static String readLine(InputStream in) throws IOException {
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
		String[] zeros = new String[channels];
		java.util.Arrays.fill(zeros, "0");
		page.append("DOME_PROTOCOL=[").append(list(zeros)).append("]\r\n");
		page.append("DOME_ID=[").append(list(zeros)).append("]\r\n");
		page.append("TOTAL_PPS=[").append(channels * 30).append(".0]\r\n");
		page.append("DualStream=[1]\r\n");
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
				for (int c : now)
					writeFrame(out, c, jpeg(c, s.bandwidth));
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

	private static void writeFrame(OutputStream out, int channel, byte[] jpeg) throws IOException {
		long secs = System.currentTimeMillis() / 1000L;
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

	private byte[] jpeg(int channel, String bandwidth) throws IOException {
		String key = channel + "/" + bandwidth;
		byte[] cached = jpegCache.get(key);
		if (cached != null)
			return cached;
		int w = "LOW".equals(bandwidth) ? 176 : 352;
		int h = "LOW".equals(bandwidth) ? 144 : 288;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int bg = java.awt.Color.HSBtoRGB((channel * 0.13f) % 1f, 0.8f, 0.7f) & 0xffffff;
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
