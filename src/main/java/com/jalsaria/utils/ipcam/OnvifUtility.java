/*
 * Runs the chain of ONVIF SOAP requests that connects to an IP camera, then sends pan, tilt, zoom
 * and preset commands to it. Login posts the first request, and each reply comes back to
 * onSuccess, which parses it and posts the next one: time, device information, media capability,
 * PTZ capability, profiles, then stream URI. The parsed results (clock offset, service paths, PTZ
 * support, profile list and current profile) are kept in fields that later steps and the public
 * PTZ methods read. Firmware, stream URI and failures go to the parent callback, while PTZ command
 * replies go to each caller's own callback.
 */
package com.jalsaria.utils.ipcam;

import android.util.Log;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.StringParser;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class OnvifUtility implements IHttpRequestCallback {
	/**
	 * Replaced on every SendAsynHttpCommand call, so it holds only the most recent chain request.
	 */
	private AsynHttpRequest HttpRequest;
	private OnvifCmdString OnvifCmdUtil = new OnvifCmdString();
	/**
	 * Milliseconds subtracted from the local clock to stamp authenticated requests. It stays 0
	 * until ParserTimeInfo parses a camera time.
	 */
	private long timeZoneOffset = 0;
	private HttpHost host;
	private UsernamePasswordCredentials credentials;
	
	/**
	 * One media profile from the GetProfiles reply. Its Token selects the profile in the stream
	 * URI and PTZ requests.
	 */
	public class Profile
	{
		String Token;
		String Codec;
		int Width = 0;
		int Height = 0;
		
		Profile() {}
		
		/**
		 * Pixel count used to pick the smallest profile; for example 640x480 gives 307200.
		 */
		public int GetResolution() { return Width*Height; }
		
		public class Limit
		{
			double Min = 0;
			double Max = 0;
			
			/**
			 * If either element's text is not a number, Double.parseDouble throws
			 * NumberFormatException, and nothing in this class catches it.
			 */
			public void parserRange(String Info)
			{
				Min = Double.parseDouble(StringParser.ParseString(Info, "<tt:Min", ">", "</tt:Min>"));
				Max = Double.parseDouble(StringParser.ParseString(Info, "<tt:Max", ">", "</tt:Max>"));
			}
		}
		
		public class Range
		{
			/**
			 * X holds the pan range and Y the tilt range.
			 */
			Limit X = new Limit();
			Limit Y = new Limit();
		}
		
		Limit PTZ_ZoomLimit = new Limit();
		Range PTZ_PanTileLimit = new Range();
	}
	
	/**
	 * Read by ParserProfiles to decide whether to parse limits, so the PTZ capability reply must
	 * be handled before the profiles reply; the onSuccess chain keeps that order.
	 */
	private boolean bSupportPTZ = false;
	/**
	 * When true, the device must report Honeywell as manufacturer (case ignored), or the chain
	 * stops with ERROR_UNSUPPORT.
	 */
	private boolean bCustomizeHoneyWell = false;
	private ArrayList<Profile> profileList = new ArrayList<OnvifUtility.Profile> ();
	/**
	 * The service URLs hold only the path after the host. They are used as POST targets and
	 * resolved against host.
	 */
	private String MediaServiceURL, PTZServiceURL, PTZWSDL;
	private String StreamUri;
	private Profile currentProfile;
	
	IHttpRequestCallback pParentCallback = null;
	
	public OnvifUtility(IHttpRequestCallback parentCb) {
		pParentCallback = parentCb;
	}
	
	/**
	 * Must be called before Login or any PTZ command, because every request reads host and
	 * credentials.
	 */
	public void SetHostInfo(String name, String pwd, String ip, int port)
	{
		host = new HttpHost(ip, port);
		credentials = new UsernamePasswordCredentials(name, pwd);
	}
	
	public boolean isSupportPTZ() { return bSupportPTZ; }
	
	public void setIsCustomizeHoneyWell(boolean isCustomize) { bCustomizeHoneyWell = isCustomize; }
	
	/**
	 * Only the first request is sent here. Each later step is started from onSuccess when the
	 * previous reply arrives.
	 */
	public void Login()
	{
		GetTime();
	}
	
	//==================================================================================================
	// GetTime
	private void GetTime()
	{
		this.SendAsynHttpCommand(HTTP_GET_ONVIF_IPCAM_DATE, OnvifCmdUtil.GetDayTimeXmlString());
	}
	
	public long GetTimeZoneOffset() { return timeZoneOffset; }
	
	/**
	 * Sets timeZoneOffset to the local clock minus the camera's reported time. Later requests
	 * stamp their date with the local clock less it, so GetTime must run before them. For example,
	 * TZ "GMT+08:00:00" adds 28800000 ms to the parsed camera time.
	 */
	private void ParserTimeInfo(String Data)
	{
		SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.US);
		String sDate = "";
		// Builds text such as "9:5:3 Y-M-D " to match the pattern. The trailing space is harmless
		// because parse(String) does not need to use the whole text.
		sDate += StringParser.ParseString(Data, "<tt:Hour", ">", "</tt:Hour>") + ":";
		sDate += StringParser.ParseString(Data, "<tt:Minute", ">", "</tt:Minute>") + ":";
		sDate += StringParser.ParseString(Data, "<tt:Second", ">", "</tt:Second>") + " ";
		sDate += StringParser.ParseString(Data, "<tt:Year", ">", "</tt:Year>") + "-";
		sDate += StringParser.ParseString(Data, "<tt:Month", ">", "</tt:Month>") + "-";
		sDate += StringParser.ParseString(Data, "<tt:Day", ">", "</tt:Day>") + " ";
		
		// Takes the TZ text after "GMT", for example "+08:00:00".
		String gmtOffset = StringParser.ParseString(Data, "<tt:TZ", ">GMT", "</tt:TZ>");
		Log.d("onvif", "gmtOffset = " + gmtOffset);
		long lGmtOffset = getOffsetFromGMTOffset(gmtOffset);
		
		try {
			Date date = formatDate.parse(sDate);
			Log.d("onvif", "date.getTime() = " + date.getTime());
			// If parsing fails, the old offset is kept and onSuccess still goes on to
			// GetDeviceInfo.
			timeZoneOffset = System.currentTimeMillis() - (date.getTime() + lGmtOffset);
			Log.d("onvif", "Get dateTime = " + sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Translate GMT Offset String to Offset in milliseconds
	 * from String format:  +(-)HH:MM:SS to an integer offset in milliseconds.
	 * Returns 0 when the string cannot be parsed.
	 *
	 * @param gmtOffset A GMT offset of your timezone in the format +(-)HH:MM:SS
	 * @return +(-)XXXXXXXXXms timezone offset in milliseconds
	 */
	private long getOffsetFromGMTOffset(String gmtOffset) {
		long ret = 0;
		
		try {
			// A leading '+' is dropped; a string without a sign is accepted as well.
			if(gmtOffset.charAt(0) == '+') {
				gmtOffset = gmtOffset.substring(1);
			}
			
			int hour, min, sec;
			String[] sGmtOffsets = gmtOffset.split(":");
			hour = Integer.parseInt(sGmtOffsets[0], 10);
			min = Integer.parseInt(sGmtOffsets[1], 10);
			sec = Integer.parseInt(sGmtOffsets[2], 10);
			
			// For example, "-05:30:00" gives 5*3600+30*60=19800, then -19800 after the sign check,
			// then -19800000 ms.
			ret += Math.abs(hour) * 3600;
			ret += min * 60;
			ret += sec;
			
			if(hour < 0) {
				ret *= -1;
			}
			
			ret *= 1000;
		}
		catch (Exception ex) {
			Log.d("onvif", ex.getLocalizedMessage());
		}
		
		return ret;
	}
	
	//==================================================================================================
	// GetDeviceInformations
	private void GetDeviceInfo()
	{
		this.SendAsynHttpCommand(HTTP_GET_ONVIF_DEVICE_FIRMWARE, OnvifCmdUtil.GetDeviceInfoXmlString());
	}
	
	//ret : success or not
	private boolean ParserDeviceInfo(String Data)
	{
		String firmware = StringParser.ParseString(Data, "<tds:FirmwareVersion", ">", "</tds:FirmwareVersion>");
		String sManufacturer = StringParser.ParseString(Data, "<tds:Manufacturer", ">", "</tds:Manufacturer>");
		boolean retVal = true;
		
		if (bCustomizeHoneyWell && !sManufacturer.equalsIgnoreCase("Honeywell")) {
			// Returning false makes onSuccess skip GetMediaCapability, which ends the chain.
			pParentCallback.onFailed(HTTP_GET_ONVIF_DEVICE_FIRMWARE, ErrorEnum.ERROR_UNSUPPORT.ordinal());
			retVal = false;
		}
		else {
			pParentCallback.onSuccess(HTTP_GET_ONVIF_DEVICE_FIRMWARE, firmware);
			Log.d("onvif", "Get Firmware = " + firmware);
		}
		return retVal;
	}
	
	//==================================================================================================
	// GetMediaCapabilities
	private void GetMediaCapability()
	{
		this.SendAsynHttpCommand(HTTP_GET_ONVIF_MEDIA_CAPABILITY, OnvifCmdUtil.GetMediaCapabilityXmlString());
	}

	private void ParserMediaCapability(String Data)
	{
		String sURL = StringParser.ParseString(Data, "<tt:XAddr>", "http://", "</tt:XAddr>");
		MediaServiceURL = sURL.substring(sURL.indexOf("/"));
		Log.d("onvif", "media service URL = " + MediaServiceURL);
	}
	
	//==================================================================================================
	// GetPTZCapabilities
	private void GetPTZCapability()
	{
		this.SendAsynHttpCommand(HTTP_GET_ONVIF_PTZ_CAPABILITY, OnvifCmdUtil.GetPTZCapabilityXmlString());
	}
	
	private void ParserPTZCapability(String Data)
	{
		// The word "NotSupported" anywhere in the reply turns PTZ off.
		bSupportPTZ = !Data.contains("NotSupported");
		// The namespace URI bound to the tptz prefix. It is passed to every PTZ command builder.
		PTZWSDL = StringParser.ParseString(Data, "xmlns:tptz=", "\"", "\"");
		
		String sURL = StringParser.ParseString(Data, "<tt:XAddr>", "http://", "</tt:XAddr>");
		PTZServiceURL = sURL.substring(sURL.indexOf("/"));
		
		Log.d("onvif", "PTZ suppport = " + bSupportPTZ);
		Log.d("onvif", "PTZ service URL = " + PTZServiceURL);
	}
	
	//==================================================================================================
	// GetProfiles
	private void GetProfiles()
	{
		// Posted to the default device service path with the camera-adjusted time.
		SendAsynHttpCommand(HTTP_GET_ONVIF_PROFILES,
				OnvifCmdUtil.GetProfilesXmlString(
						credentials.getUserName(), credentials.getPassword(),
						new Date(System.currentTimeMillis() - timeZoneOffset)));
	}
	
	/**
	 * Linear scan that returns null for an empty list; on equal resolutions the earlier profile
	 * wins.
	 */
	private Profile FindSmallestResoultionProfile()
	{
		Profile smallest = null;
		if (profileList.isEmpty())
			smallest = null;
		else {
			smallest = profileList.get(0);
			for (int i=1;i<profileList.size();i++) {
				if (smallest.GetResolution() > profileList.get(i).GetResolution())
					smallest = profileList.get(i);
			}
		}
		return smallest;
	}
	
	private void ParserProfiles(String Data)
	{
		profileList.clear();
		
		int searchPos = 0;
		while (true) {
			// Each opening tag found yields one candidate. searchPos is then moved to its closing
			// tag so the next search starts past it.
			searchPos = Data.indexOf("<trt:Profiles token=", searchPos);
			if (searchPos == -1)
				break;
			String profileString = StringParser.ParseString(Data, "<trt:Profiles", " ", "</trt:Profiles>", searchPos);
			searchPos = Data.indexOf("</trt:Profiles>", searchPos);
			
			Profile tempProfile = new Profile();
			tempProfile.Token = StringParser.ParseString(profileString, "token=", "\"", "\"");
			
			// Only profiles with a video encoder configuration are kept. Codec, width and height
			// are searched from that offset, so they come from the encoder section.
			int Offset = profileString.indexOf("<tt:VideoEncoderConfiguration");
			if (Offset != -1) {
				tempProfile.Codec = StringParser.ParseString(profileString, "<tt:Encoding", ">", "</tt:Encoding>", Offset);
				tempProfile.Width = Integer.parseInt(StringParser.ParseString(profileString, "<tt:Width", ">", "</tt:Width>", Offset));
				tempProfile.Height = Integer.parseInt(StringParser.ParseString(profileString, "<tt:Height", ">", "</tt:Height>", Offset));
				
				if (bSupportPTZ) {
					// Limits are searched from the start of the profile text, not from the encoder
					// offset.
					String Info = StringParser.ParseString(profileString, "<tt:PanTiltLimits", ">", "</tt:PanTiltLimits>");
					if (Info.length()!=0) {
						tempProfile.PTZ_PanTileLimit.X.parserRange(StringParser.ParseString(Info, "<tt:XRange", ">", "</tt:XRange>"));
						tempProfile.PTZ_PanTileLimit.Y.parserRange(StringParser.ParseString(Info, "<tt:YRange", ">", "</tt:YRange>"));
					}
					
					Info = StringParser.ParseString(profileString, "<tt:ZoomLimits", ">", "</tt:ZoomLimits>");
					if (Info.length()!=0) {
						// The zoom limit comes from the XRange inside ZoomLimits.
						tempProfile.PTZ_ZoomLimit.parserRange(StringParser.ParseString(Info, "<tt:XRange", ">", "</tt:XRange>"));
					}
				}
				profileList.add(tempProfile);
			}
		}
		
		// The lowest-resolution profile becomes the one used for the stream URI and PTZ commands.
		currentProfile = FindSmallestResoultionProfile();
		Log.d("onvif", String.format("desire proflie = %s width resolution \"%d x %d\"", currentProfile.Token, currentProfile.Width, currentProfile.Height));
	}
	
	public String GetCurrentStreamCodec()
	{
		return (currentProfile != null) ? (currentProfile.Codec) : ("");
	}
	
	//==================================================================================================
	// GetStreamUri
	private void GetStreamUri()
	{
		// Posted to the media service path parsed earlier, with the current profile's token.
		SendAsynHttpCommand(HTTP_GET_ONVIF_STREAMURI,
				OnvifCmdUtil.GetStreamUriXmlString(
						credentials.getUserName(), credentials.getPassword(),
						new Date(System.currentTimeMillis() - timeZoneOffset), currentProfile.Token), 
			MediaServiceURL);
	}

	private void ParserStreamUri(String Data)
	{
		String sURL = StringParser.ParseString(Data, "<tt:Uri", ">", "</tt:Uri>");
		String getIP = StringParser.ParseString(sURL, "", "//", "/");
		if (getIP.indexOf(':') != -1)
			getIP = StringParser.ParseString(getIP, "", "", ":");
		StreamUri = sURL.replaceAll(getIP, host.getHostName());
		pParentCallback.onSuccess(HTTP_GET_ONVIF_STREAMURI, StreamUri);
		Log.d("onvif", "StreamUri = " + StreamUri);
	}
	
	//==================================================================================================
	// PTZ operator
	public void SendPtzMoveCmd(DomeActionEnum direct, double speed, IHttpRequestCallback callback)
	{
		// Only the five move actions send anything. An empty string from the builder means no
		// request is sent. The call relies on PTZWSDL and currentProfile from a finished chain.
		switch (direct) {
			case DOME_MOVE_UP:
			case DOME_MOVE_LEFT:
			case DOME_MOVE_DOWN:
			case DOME_MOVE_RIGHT:
			case DOME_MOVE_STOP: {
				String cmd = OnvifCmdUtil.GetPtzMoveXmlString(
						credentials.getUserName(), credentials.getPassword(),
						new Date(System.currentTimeMillis() - timeZoneOffset), 
						PTZWSDL, currentProfile, direct, speed);
				if (!"".equals(cmd))
					SendPtzAsynHttpCmd(cmd, callback);
				break;
			}
			default: break;
		}
	}	
	/**
	 * Only the three zoom actions are handled, with the same empty-command rule as the move
	 * method.
	 */
	public void SendPtzZoomCmd(DomeActionEnum direct, IHttpRequestCallback callback)
	{
		switch (direct) {
			case DOME_ZOOM_IN:
			case DOME_ZOOM_OUT:
			case DOME_ZOOM_STOP: {
				String cmd = OnvifCmdUtil.GetPtzZoomXmlString(
						credentials.getUserName(), credentials.getPassword(),
						new Date(System.currentTimeMillis() - timeZoneOffset),
						PTZWSDL, currentProfile, direct);
				if (!"".equals(cmd))
					SendPtzAsynHttpCmd(cmd, callback);
				break;
			}
			default: break;
		}
	}
	public void SendPtzGotoPresetCmd(int index, IHttpRequestCallback callback)
	{
		String cmd = OnvifCmdUtil.GetPtzGotoPresetXmlString(
				credentials.getUserName(), credentials.getPassword(),
				new Date(System.currentTimeMillis() - timeZoneOffset),
				PTZWSDL, currentProfile, index);
		if (!"".equals(cmd))
			SendPtzAsynHttpCmd(cmd, callback);
	}
	public void SendPtzSetPresetCmd(int index, IHttpRequestCallback callback)
	{
		String cmd = OnvifCmdUtil.GetPtzSetPresetXmlString(
				credentials.getUserName(), credentials.getPassword(),
				new Date(System.currentTimeMillis() - timeZoneOffset),
				PTZWSDL, currentProfile, index);
		if (!"".equals(cmd))
			SendPtzAsynHttpCmd(cmd, callback);
	}
	
	/**
	 * The reply goes straight to the caller's callback, not to onSuccess. The request is posted to
	 * the PTZ service path without a command type.
	 */
	private void SendPtzAsynHttpCmd(String cmd, IHttpRequestCallback callback)
	{
		AsynHttpRequest request = new AsynHttpRequest(callback);
		HttpPost post = new HttpPost(PTZServiceURL);
		try {
			StringEntity entity = new StringEntity(cmd, "utf-8");
			entity.setContentType("application/soap+xml; charset=utf-8");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		request.initWithArgs(host, credentials, post);
		request.start();
	}
	
	private void SendAsynHttpCommand(int cmdType, String cmd)
	{
		SendAsynHttpCommand(cmdType, cmd, "");
	}
	
	/**
	 * An empty sURL selects the default device service path.
	 */
	private void SendAsynHttpCommand(int cmdType, String cmd, String sURL)
	{
		// This instance is the callback, so the reply reaches onSuccess or onFailed with cmdType.
		HttpRequest = new AsynHttpRequest(this);
		HttpPost postCmd;
		if (!"".equals(sURL))
			postCmd = new HttpPost(sURL);
		else
			postCmd = new HttpPost("/onvif/device_service");
		
		try {
			StringEntity entity = new StringEntity(cmd, "utf-8");
			entity.setContentType("application/soap+xml; charset=utf-8");
			postCmd.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		HttpRequest.initWithArgs(host, credentials, postCmd, cmdType, null);
		HttpRequest.start();
	}
	

	@Override
	public void needToGetCompany() {
	}

	@Override
	public void onSuccess(int type, String result) {
		// Each case parses its reply and starts the next request. The stream URI step ends the
		// chain.
		switch (type) {
			case HTTP_GET_ONVIF_IPCAM_DATE: { // GetTime
				ParserTimeInfo(result);
				GetDeviceInfo();
				break;
			}
			case HTTP_GET_ONVIF_DEVICE_FIRMWARE: { // GetDeviceInformations
				if (ParserDeviceInfo(result)) {
					GetMediaCapability();
				}
				break;
			}
			case HTTP_GET_ONVIF_MEDIA_CAPABILITY: { // GetMediaCapabilities
				ParserMediaCapability(result);
				GetPTZCapability();
				break;
			}
			case HTTP_GET_ONVIF_PTZ_CAPABILITY: { // GetPTZCapabilities
				ParserPTZCapability(result); 
				GetProfiles();
				break;
			}
			case HTTP_GET_ONVIF_PROFILES: { // GetProfiles
				ParserProfiles(result);
				GetStreamUri();
				break;
			}
			case HTTP_GET_ONVIF_STREAMURI: { // GetStreamUri
				ParserStreamUri(result);
				break;
			}
			default: break;
		}

	}

	@Override
	public void onFailed(int type, int resultCode) {
		// A failed PTZ capability query means no PTZ; go on with the profiles.
		if (type == HTTP_GET_ONVIF_PTZ_CAPABILITY) {
			bSupportPTZ = false;
			GetProfiles();
		}
		else
			pParentCallback.onFailed(type, resultCode);
	}

	@Override
	public void onGetCookieStore(CookieStore cookie) {
	}

}
