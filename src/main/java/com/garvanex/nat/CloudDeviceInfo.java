/*
 * Collects the device details from the cloud login reply, fed in one line at a time through
 * setContent. The first line fed in becomes the host, with an optional port. Each line is also
 * checked for relay session, relay origin, protocol and token markers, and a matching line stores
 * the text after its first '='. A relay session line containing "local" marks the device for
 * direct connection.
 */
package com.garvanex.nat;

import org.apache.http.client.CookieStore;

public class CloudDeviceInfo {

	private String host = null;
	private String port = null;
	private String relaySession = null;
	private String relayOrigin = null;
	private String protocol = null;
	private String ssotkp = null;
	
	private Boolean bDirectly = false;
	
	private CookieStore cookies = null;
	
	public void setContent(String line)
	{
		// Only the first line sets the host; later lines cannot overwrite it.
		if(host == null)
			setHost(line);
  
		setRelaySession(line);
		setRelayOrigin(line);
		setProtocol(line);
		setSsotkp(line);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		
		int idx = host.indexOf(':');
		if( idx == -1 )
		{
			this.host = host;
			setPort("80");
		}
		else
		{
			this.host = host.substring(0, idx);
			setPort(host.substring(idx+1, host.length()));
		}
			
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getRelaySession() {
		return relaySession;
	}

	public void setRelaySession(String relaySession) {
		if( relaySession.indexOf("RELAY_SESSION") != -1 )
		{
			// Keeps everything after the first '='. A marker line with no '=' gives -1+1=0, so the
			// whole line is kept.
			int start = relaySession.indexOf('=') + 1;
			this.relaySession = relaySession.substring(start, relaySession.length());

			// Searches the whole line, key included, for "local"; once direct mode is set, nothing
			// in this class resets it.
			if( relaySession.indexOf("local") != -1 )
			{
				bDirectly = true;
			}
		}
	}

	public String getRelayOrigin() {
		return relayOrigin;
	}

	public void setRelayOrigin(String relayOrigin) {
		if( relayOrigin.indexOf("RELAY_ORIGIN") != -1 )
		{
			int start = relayOrigin.indexOf('=') + 1;
			this.relayOrigin = relayOrigin.substring(start, relayOrigin.length());
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		// The markers are matched as substrings anywhere in the line, not only at its start.
		if( protocol.indexOf("$PROTOCOL") != -1)
		{
			int start = protocol.indexOf('=') + 1;
			this.protocol = protocol.substring(start, protocol.length());
		}
	}

	public String getSsotkp() {
		return ssotkp;
	}

	public void setSsotkp(String ssotkp) {
		if( ssotkp.indexOf("$SSOTKP") != -1 )
		{
			int start = ssotkp.indexOf('=') + 1;
			this.ssotkp = ssotkp.substring(start, ssotkp.length());
		}
	}

	public Boolean isDirectlyConnect() {
		return bDirectly;
	}	
	
	public CookieStore getCookies()
	{
		return cookies;
	}
	
	public void setCookies(CookieStore cookies )
	{
		this.cookies = cookies;
	}
}
