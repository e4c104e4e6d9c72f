/*
 * Stand-in for an IP camera on the LAN as the device search sees it (stand-in search device). It
 * keeps its own state (model, project, name, MAC, interface, note, account, and its network
 * settings: DHCP or static, address, netmask, gateway, DNS) and listens on 127.0.0.1 only, with:
 *
 * 1. UDP (port given to the constructor, 0 = a free port; getPort()): the search datagrams of the
 *    native streamer library (stubs/native/streamer/search.c, where the formats are described too).
 *      "JalsaRia,01"             -> answers the sender with its 13-field line
 *                                   "JalsaRia,02,<model>,<proj>,<name>,<ip>,<port>,<netmask>,<gateway>,<dns>,<mac>,<dev>,<note>"
 *                                   where <port> is its HTTP port below
 *      "JalsaRia,03,...,<mac>,<dev>,dhcp|static"
 *                                -> if <mac> is its own: takes address, netmask, gateway and DNS and
 *                                   the mode from the command (there is no DHCP server here, so in
 *                                   DHCP mode it keeps the values it was sent); no answer
 *    Other datagrams are ignored.
 *
 * 2. HTTP (a free port; getHttpPort()), keep-alive:
 *      GET [/]cgi-bin/admin/param.cgi?action=list&group=<g>[&group=<g>...]
 *          HTTP Basic with its account (no or wrong Authorization -> 401 with WWW-Authenticate:
 *          Basic); one "root.<g>=<value>" line per known group (Network.BootProto dhcp|static,
 *          Network.IPAddress, Network.SubnetMask, Network.DefaultRouter, Network.DNSServer1),
 *          "# Error: unknown group <g>" for others. The path may come without its leading '/'.
 *    Any other request is passed, as it came, to the camera service whose port was given to the
 *    constructor (e.g. the stand-in ONVIF camera, so the found device can be connected), with
 *    "Connection: close"; its reply goes back unchanged except for "Connection: close". With no
 *    camera service (port 0) the answer is 404.
 * Only the JDK is used.
 */
package com.jalsaria.stubs.search;

import com.jalsaria.stubs.dvr.StandInDvr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class StandInSearchDevice {
	private static final String MODEL = "SIC-100";
	private static final String PROJ = "IPCAM";
	private static final String MAC = "00:1A:2B:00:51:0C";
	private static final String DEV = "eth0";
	private static final String NOTE = "standin";

	private final int requestedPort;
	private final String user;
	private final String password;
	private final int cameraPort;
	private final String name;
	private boolean dhcp = true;
	private String ip = "127.0.0.1";
	private String netmask = "255.0.0.0";
	private String gateway = "127.0.0.1";
	private String dns = "127.0.0.1";

	private DatagramSocket udp;
	private ServerSocket http;
	private volatile boolean running;

	/**
	 * @param port UDP port for the search datagrams, 0 for a free one
	 * @param cameraPort HTTP port of the camera service other requests go to, 0 for none
	 */
	public StandInSearchDevice(int port, String name, String user, String password, int cameraPort) {
		this.requestedPort = port;
		this.name = name;
		this.user = user;
		this.password = password;
		this.cameraPort = cameraPort;
	}

	public synchronized void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		udp = new DatagramSocket(new InetSocketAddress(loopback, requestedPort));
		http = new ServerSocket();
		http.bind(new InetSocketAddress(loopback, 0));
		running = true;
		daemon(this::udpLoop, "stand-in-search-udp");
		daemon(this::acceptLoop, "stand-in-search-http");
	}

	public synchronized void stop() {
		running = false;
		udp.close();
		try {
			http.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	public int getPort() {
		return udp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getLocalPort();
	}

	public synchronized String getIp() {
		return ip;
	}

	public synchronized boolean isDhcp() {
		return dhcp;
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- search datagrams

	private void udpLoop() {
		byte[] buf = new byte[2048];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1).trim();
				if (text.equals("JalsaRia,01")) {
					byte[] reply = replyLine().getBytes(StandardCharsets.ISO_8859_1);
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				} else if (text.startsWith("JalsaRia,03,"))
					apply(text.split(",", -1));
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	private synchronized String replyLine() {
		return String.join(",", "JalsaRia", "02", MODEL, PROJ, name, ip, String.valueOf(getHttpPort()), netmask,
				gateway, dns, MAC, DEV, NOTE);
	}

	/** f: JalsaRia,03,model,proj,name,ip,port,netmask,gateway,dns,mac,dev,mode */
	private synchronized void apply(String[] f) {
		if (f.length != 13 || !f[10].equalsIgnoreCase(MAC))
			return;
		ip = f[5];
		netmask = f[7];
		gateway = f[8];
		dns = f[9];
		dhcp = f[12].equals("dhcp");
	}

	// ---------------------------------------------------------------- HTTP

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = http.accept();
				daemon(() -> serve(s), "stand-in-search-conn");
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			List<String> head;
			while ((head = readHead(in)) != null) {
				String[] parts = head.get(0).split(" ");
				String target = parts.length > 1 ? parts[1] : "/";
				if (target.startsWith("http://"))
					target = target.indexOf('/', 7) < 0 ? "/" : target.substring(target.indexOf('/', 7));
				if (target.startsWith("/"))
					target = target.substring(1);
				if (target.startsWith("cgi-bin/admin/param.cgi")) {
					reply(out, authorized(head) ? paramList(target) : null);
				} else {
					byte[] body = readBody(in, header(head, "content-length"));
					relay(head, body, out);
					return;
				}
			}
		} catch (IOException e) {
			// client went away
		}
	}

	private static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = StandInDvr.readLine(in)) != null) {
			if (line.isEmpty()) {
				if (lines.isEmpty())
					continue;
				return lines;
			}
			lines.add(line);
		}
		return null;
	}

	private static String header(List<String> head, String name) {
		for (String h : head.subList(1, head.size())) {
			int c = h.indexOf(':');
			if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase(name))
				return h.substring(c + 1).trim();
		}
		return null;
	}

	private static byte[] readBody(InputStream in, String length) throws IOException {
		int n = length == null ? 0 : Integer.parseInt(length);
		byte[] body = new byte[n];
		for (int got = 0; got < n;) {
			int r = in.read(body, got, n - got);
			if (r < 0)
				throw new IOException("body cut short");
			got += r;
		}
		return body;
	}

	private boolean authorized(List<String> head) {
		String auth = header(head, "authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		try {
			String given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
			return given.equals(user + ":" + password);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private synchronized String paramList(String target) {
		StringBuilder sb = new StringBuilder();
		int q = target.indexOf('?');
		for (String tok : q < 0 ? new String[0] : target.substring(q + 1).split("&")) {
			if (!tok.startsWith("group="))
				continue;
			String g = tok.substring(6);
			String v = g.equals("Network.BootProto") ? (dhcp ? "dhcp" : "static")
					: g.equals("Network.IPAddress") ? ip
					: g.equals("Network.SubnetMask") ? netmask
					: g.equals("Network.DefaultRouter") ? gateway
					: g.equals("Network.DNSServer1") ? dns : null;
			sb.append(v == null ? "# Error: unknown group " + g : "root." + g + "=" + v).append("\r\n");
		}
		return sb.toString();
	}

	/** body null: the Basic challenge. */
	private static void reply(OutputStream out, String body) throws IOException {
		String text = body == null ? "401 Unauthorized\r\n" : body;
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		String head = (body == null ? "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
				: "HTTP/1.1 200 OK\r\n") + "Content-Type: text/plain\r\nContent-Length: " + b.length + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	private void relay(List<String> head, byte[] body, OutputStream out) throws IOException {
		if (cameraPort == 0) {
			byte[] b = "Not Found\r\n".getBytes(StandardCharsets.ISO_8859_1);
			out.write(("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: " + b.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(b);
			out.flush();
			return;
		}
		try (Socket cam = new Socket(InetAddress.getByName("127.0.0.1"), cameraPort)) {
			OutputStream co = cam.getOutputStream();
			co.write(withClose(head).getBytes(StandardCharsets.ISO_8859_1));
			co.write(body);
			co.flush();
			InputStream ci = cam.getInputStream();
			List<String> replyHead = readHead(ci);
			if (replyHead == null)
				return;
			out.write(withClose(replyHead).getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = ci.read(buf)) > 0;)
				rest.write(buf, 0, n);
			out.write(rest.toByteArray());
			out.flush();
		}
	}

	private static String withClose(List<String> head) {
		StringBuilder sb = new StringBuilder();
		for (String h : head)
			if (!h.regionMatches(true, 0, "Connection:", 0, 11))
				sb.append(h).append("\r\n");
		return sb.append("Connection: close\r\n\r\n").toString();
	}
}
