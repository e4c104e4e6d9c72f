package com.jalsaria.hd.shell;

import com.jalsaria.stubs.dvr.StandInDvr;
import com.jalsaria.stubs.ipcam.StandInCamera;

import org.junit.runner.JUnitCore;

/** The start command: starts the stand-in devices on loopback, then runs the app in its host. */
public class Start {
	public static void main(String[] args) throws Exception {
		StandInDvr dvr = new StandInDvr(0, "admin", "1234", 4);
		dvr.start();
		StandInCamera camera = new StandInCamera(0, "admin", "1234");
		camera.start();
		System.setProperty("shell.DVR_PORT", String.valueOf(dvr.getPort()));
		System.setProperty("shell.CAM_PORT", String.valueOf(camera.getPort()));
		System.setProperty("shell.DVR_QR", dvr.getQrText());
		System.out.println("stand-in DVR (4 channels): address 127.0.0.1 port " + dvr.getPort() + " user admin password 1234 ($DVR_PORT); its QR code: qr dvr");
		System.out.println("stand-in IP camera (ONVIF): address 127.0.0.1 port " + camera.getPort() + " user admin password 1234 ($CAM_PORT)");
		// The properties must be set before this call, because AppShell reads them while it runs.
		boolean ok = JUnitCore.runClasses(AppShell.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}
}
