/*
 * Holds connection settings for one IP camera and fills in PTZ support and the RTSP port from a
 * login response made of name=value lines. setInfoByLoginResult splits the text into lines, and
 * processLine matches each name by substring, so a later port line overwrites an earlier one. The
 * other fields are set only through the plain setters.
 */
package com.jalsaria.model;

import com.jalsaria.system.DebugMessage;

import java.util.Scanner;

public class IPCamInfo {
	private String netAddr;					// IP Cam Network Address
	private int netPort;						// IP Cam Network Port
	private int rtspPort;						// IP Cam rtsp port
	
	private String username;		
	private String password;
	
	private boolean bConnectByOnvif;
	private boolean bSupportPTZ;		// IP cam support PTZ function or not?
	private String streamUri;
	private String StreamCodec;
	
	public IPCamInfo(){
		bConnectByOnvif = false;
		bSupportPTZ = false;	
		// Port 554 stays unless the login response contains a Network.RTSP.Port line.
		rtspPort = 554;
	}
	
	public void setInfoByLoginResult(String sRet) {
		Scanner scan = new Scanner(sRet);
		
		while (scan.hasNextLine()) {
			String aLine = scan.nextLine();
			processLine(aLine);
		}
		
		DebugMessage.getInstance().debug("support PTZ : " + bSupportPTZ, DebugMessage.DEBUG_NORMAL);
	}
	
	/**
	 * With "=" as the delimiter, only the text up to a second '=' becomes the value, so "a=b=c"
	 * gives the value "b".
	 */
	private void processLine(String line) {	
		Scanner scan = new Scanner(line);
		String name, value;
		
		scan.useDelimiter("=");

		if (scan.hasNext() == true) {
			name = scan.next();
			// A line with a name but nothing after '=' gives an empty value.
			value = scan.hasNext() ? scan.next() : "";
			
			// PTZ support is only ever switched on here, never off, so one matching line is
			// enough: a PTZ property whose value lacks "fixed", or a product number containing "IP
			// PTZ".
			if (name.indexOf("Properties.PTZ.PTZ") != -1){
				if (value.indexOf("fixed") == -1) {
					bSupportPTZ = true;
				}
			} else if (name.indexOf("Brand.ProdNbr") != -1) {
				if (value.indexOf("IP PTZ") != -1 ) {
					bSupportPTZ = true;
				}
			} else if (name.indexOf("Network.RTSP.Port") != -1) {
				// A value such as " 8554" is trimmed to 8554. Non-numeric text throws
				// NumberFormatException out of setInfoByLoginResult.
				rtspPort = Integer.valueOf(value.trim());
			}
			
			DebugMessage.getInstance().debug("Name is " + name + ", value is " + value + "rtspPort is " +rtspPort, DebugMessage.DEBUG_NORMAL);
		}
	}
	
	public String getNetAddr() {
		return netAddr;
	}
	public void setNetAddr(String sNetAddr) {
		this.netAddr = sNetAddr;
	}
	public int getNetPort() {
		return netPort;
	}
	public void setNetPort(int iNetPort) {
		this.netPort = iNetPort;
	}
	
	public int getRtspPort() {
		return rtspPort;
	}

	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String sUsername) {
		this.username = sUsername;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String sPassword) {
		this.password = sPassword;
	}
	
	public boolean isSupportPTZ() {
		return bSupportPTZ;
	}
	
	public void SetSupportPTZ(boolean flag) {
		this.bSupportPTZ = flag;
	}
	
	public boolean isConnectByOnvif() {
		return bConnectByOnvif;
	}
	
	public void SetConnectByOnvif(boolean flag) {
		this.bConnectByOnvif = flag;
	}
	
	public String GetStreamUri() {
		return streamUri;
	}
	
	public String GetStreamCodec() {
		return StreamCodec;
	}
	
	public void SetStreamUri(String sUri, String sCodec) {
		this.streamUri = sUri;
		this.StreamCodec = sCodec;
	}
}
