/*
 * A Robolectric test that turns UserShell into an interactive console: it starts the app, prints
 * the screen and a screenshot, then reads commands from standard input until quit or end of input.
 * Each line has its $NAME placeholders expanded, is dispatched on its first word, and the screen
 * is printed again afterwards. Unknown words reprint the help, and runtime exceptions are printed
 * after "!"; in both cases the screen is not redrawn.
 */
package com.jalsaria.hd.shell;

import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's session: brings the app up from its manifest, prints the main screen and
 * saves a screenshot, then reads commands (one a line) from standard input. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {
	static final String HELP = "commands: show | click <id or text> | long <id or text> | touch <id> [ms] | swipe <id> left|right | hold <id> <x> <y> | pinch <id> in|out | type <id> <text> | select <id> <entry> | drag <row> <window> | back | wait <ms> | screenoff | qr dvr | qr <text> | push <address> <ch> <time> <msg> | notifications | tap <id> | quit";

	@Test
	public void run() throws Exception {
		UserShell shell = new UserShell(System.out);
		shell.start();
		show(shell);
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// prompt() always returns true, so it only prints "> " before each read, and the loop ends
		// when readLine returns null.
		while (prompt() && (line = in.readLine()) != null) {
			line = expand(line.trim());
			if (line.isEmpty())
				continue;
			// The limit of 3 keeps the rest of the line in w[2], so "type name John Smith" types
			// "John Smith".
			String[] w = line.split(" ", 3);
			try {
				switch (w[0]) {
				case "show": break;
				// substring(6) drops "click ", so a label with spaces stays whole; "long" below
				// does the same with 5.
				case "click": shell.click(line.substring(6)); break;
				case "long": shell.longClick(line.substring(5)); break;
				// "left" swipes from 0.8 to 0.2 of the width; any other word swipes from 0.2 to
				// 0.8.
				case "swipe": shell.swipe(shell.find(w[1]), w[2].equals("left") ? 0.8f : 0.2f, w[2].equals("left") ? 0.2f : 0.8f); break;
				case "hold": { String[] p = line.split(" "); shell.hold(shell.find(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])); break; }
				// The pinch centres on the middle of the width: "out" spreads the span from 100 to
				// 300, anything else closes it from 300 to 100.
				case "pinch": { View v = shell.find(w[1]); shell.pinch(v, v.getWidth() / 2f, w[2].equals("out") ? 100 : 300, w[2].equals("out") ? 300 : 100); break; }
				case "touch": shell.touch(w[1], w.length > 2 ? Long.parseLong(w[2]) : 500); break;
				case "type": shell.type(w[1], w.length > 2 ? w[2] : ""); break;
				// The row is everything between "drag " and the last space, and the window is the
				// last word: "drag Cam 2 win" gives row "Cam 2" and target "win".
				case "drag": shell.drag(line.substring(5, line.lastIndexOf(' ')), line.substring(line.lastIndexOf(' ') + 1)); break;
				case "select": shell.select(w[1], w[2]); break;
				case "back": shell.back(); break;
				case "wait": shell.settle(Long.parseLong(w[1])); break;
				case "screenoff": shell.screenOff(); break;
				case "qr": shell.showQr(line.equals("qr dvr") ? System.getProperty("shell.DVR_QR") : line.substring(3)); break;
				case "push": { String[] p = line.split(" ", 5); shell.push(p[1], p[2], p[3], p[4]); System.out.print(shell.notifications()); break; }
				case "notifications": System.out.print(shell.notifications()); break;
				case "tap": shell.tapNotification(Integer.parseInt(w[1])); break;
				case "quit": return;
				// continue skips the redraw at the end of the loop.
				default: System.out.println(HELP); continue;
				}
			} catch (RuntimeException e) {
				// Missing or malformed arguments surface here as index or number-format
				// exceptions.
				System.out.println("! " + e);
				continue;
			}
			show(shell);
		}
	}

	private static boolean prompt() {
		System.out.print("> ");
		System.out.flush();
		return true;
	}

	/** Replaces $NAME with the system property shell.NAME that the start command set (stand-in ports). */
	private static String expand(String line) {
		// Each property shell.X replaces "$X", so "$DVR_PORT" becomes the port that Start
		// published.
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("shell."))
				line = line.replace("$" + key.substring(6), System.getProperty(key));
		return line;
	}

	private static void show(UserShell shell) throws Exception {
		// Waits 200 ms so that work posted by the last command shows before the screen is printed.
		shell.settle(200);
		System.out.print(shell.screen());
		System.out.println("(screenshot " + shell.screenshot() + ")");
	}
}
