/*
 * Parses a device's login reply into session and capability fields: thread ID, model, brand,
 * channel and IP camera counts, total PPS, per-channel dome protocol, dome ID and camera title,
 * firmware versions and stream flags. Known error phrases are checked before any field is read and
 * map to their own error codes. Fields are pulled by key through StringParser; some flags start
 * from model-based defaults in ModelID and are then overridden by keys in the reply. Playback
 * sub-stream and event-filter support come from the software version, which setSwVer reads only
 * after the device type is set.
 */
package com.jalsaria.model;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.ModelID;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.StringParser;

public class DVRLogin {

	/**
	 * Codes are ErrorEnum ordinals, so null input and a failed parse share one value.
	 */
	public final static int PARSER_EXCEPTION = ErrorEnum.ERROR_PARSINGLOGIN.ordinal();
	public static final int PARSER_SUCCESS = ErrorEnum.ERROR_NONE.ordinal();
	public static final int PARSER_NULL_STR = ErrorEnum.ERROR_PARSINGLOGIN.ordinal();
	public static final int PARSER_CONNECTION_FULL = ErrorEnum.ERROR_CONNFULL.ordinal();
	public static final int PARSER_ADMIN_ONLINE = ErrorEnum.ERROR_ADMINONLINE.ordinal();
	public static final int PARSER_AUTH_FAIL = ErrorEnum.ERROR_AUTH.ordinal();
	public static final int PARSER_BRAND_PROTECTION = ErrorEnum.ERROR_BRANDID.ordinal();

	/**
	 * Device type read from the reply; it chooses which version thresholds setSwVer compares
	 * against.
	 */
	public static final int NOT_VSS = 0;
	public static final int VSS_NORMAL = 1;
	public static final int VSS_A_SERIES = 2;
	
	private String threadID = null;
	private String swVer = null;
	private String hwVer = null;
	
	private int modelID = 0;
	private int brandID = 0;
	private int channelNum = 0;
	private int totalIPCamNum = 0;
	private float totalPPS = 0;
	private boolean streamMPEG4 = true;
	private int vssType = NOT_VSS;
	private String[] cameraTitle;
	private int[] domeProtocol;
	private String[] domeProtocolName;
	private int[] domeID;
	private boolean dataAvailable = false;
	private boolean bSupportSubStream = true;
	private boolean bIsPBSubStreamable = false;
	private boolean bSupportDS = true;
	private boolean bSupportSwitchStreamType = false;
	private boolean bSupportRealEventFilter = false;
	
	public int parsingLoginHTML(String loginHTML) {
		if (loginHTML == null) {
			return PARSER_NULL_STR;
		}
		// Phrases are tested in this order, so a reply holding several is reported by the first
		// match.
		if (loginHTML.indexOf("connecting full") != -1) {
			return PARSER_CONNECTION_FULL;
		}
		if (loginHTML.indexOf("Limit Reached") != -1) {
			return PARSER_CONNECTION_FULL;
		}
		if (loginHTML.indexOf("another administrator") != -1) {
			return PARSER_ADMIN_ONLINE;
		}
		if (loginHTML.indexOf("Authentication Error") != -1) {
			return PARSER_AUTH_FAIL;
		}
		
		String OUT_ID = "ID";
		String OUT_MODEL_ID = "MODEL_ID";
		String OUT_BRAND_ID = "BRAND_ID";
		String OUT_CHANNELS = "CHANNELS";
		String OUT_TOTAL_PPS = "TOTAL_PPS";
		String OUT_DOME_PROTOCOL = "DOME_PROTOCOL";
		String OUT_DOME_PROTOCOL_NAME = "DOME_PROTOCOL_NAME";
		String OUT_DOME_ID = "DOME_ID";
		String OUT_CAMERA_TITLE = "CAMERA_TITLE";
		String OUT_MJPEG = "MJPEG";
		String OUT_TRANSCODER = "TRANSCODER";
		String dualStreamheader = "DualStream";
		String OUT_TOTAL_IP_CAM = "TOTAL_IPCAM_NUM";

		String idString = "";
		try {
			idString = StringParser.ParseString(loginHTML, OUT_ID, true);
			threadID = idString;
			idString = StringParser.ParseString(loginHTML, OUT_MODEL_ID, true);
			modelID = Integer.parseInt(idString);
			
			// Model defaults are applied first so that the DualStream key below can switch dual
			// stream back on.
			if(!ModelID.checkIfSupportSubStream(modelID)) {//DVR that don't support sub stream
				bSupportSubStream = false;
			}
			
			if(!ModelID.checkIfSupportDualStream(modelID)) {//DVR that don't support DS
				bSupportDS = false;
			}
			
			if(modelID == 80) {
				bSupportSwitchStreamType = true;
			}
			
			idString = StringParser.ParseString(loginHTML, dualStreamheader, false);
			if (idString.equals("1")) {
				bSupportDS = true;
			}
			
			idString = StringParser.ParseString(loginHTML, OUT_BRAND_ID, true);
			brandID = Integer.parseInt(idString);
			idString = StringParser.ParseString(loginHTML, OUT_CHANNELS, true);
			channelNum = Integer.parseInt(idString);
			// A channel count larger than the reply itself is treated as corrupt, since it sizes
			// the per-channel arrays below.
			if (channelNum < 0 || channelNum > loginHTML.length()) {
				DebugMessage.getInstance().debug("invalid channelNum=" + channelNum, DebugMessage.DEBUG_EXCEPTION);
				channelNum = 0;
				return PARSER_EXCEPTION;
			}
			DebugMessage.getInstance().debug("channelNum=" + channelNum, DebugMessage.DEBUG_NORMAL);
			idString = StringParser.ParseString(loginHTML, OUT_TOTAL_IP_CAM, false);
			// An empty value means no IP cameras instead of a parse error.
			if(idString.length() == 0 || idString.equals("")) {
				totalIPCamNum = 0;
			} else {				
				totalIPCamNum = Integer.parseInt(idString);
			}
			DebugMessage.getInstance().debug("totalIPCamNum=" + totalIPCamNum, DebugMessage.DEBUG_NORMAL);
			
			domeProtocol = new int[channelNum];
			idString = StringParser.ParseString(loginHTML, OUT_DOME_PROTOCOL, false);
			StringParser.ParseStringArray(idString, ",", channelNum, domeProtocol);

			domeProtocolName = new String[channelNum];
			idString = StringParser.ParseString(loginHTML, OUT_DOME_PROTOCOL_NAME, false);
			StringParser.ParseStringArray(idString, ",", channelNum, domeProtocolName);

			domeID = new int[channelNum];
			idString = StringParser.ParseString(loginHTML, OUT_DOME_ID, false);
			StringParser.ParseStringArray(idString, ",", channelNum, domeID);

			// Either marker makes the device count as VSS for the version checks in setSwVer; the
			// A-series marker wins when both appear.
			int keyWordIndex = loginHTML.indexOf("SUPPORT_DUALSTREAM=[TRUE]");
			if(keyWordIndex == -1)
				vssType = NOT_VSS;
			else
				vssType = VSS_NORMAL;
			
			keyWordIndex = loginHTML.indexOf("DEVICETYPE=[ASERIES]");
			if(keyWordIndex != -1)
				vssType = VSS_A_SERIES;
			
			cameraTitle = new String[channelNum];
			idString = StringParser.ParseString(loginHTML, OUT_CAMERA_TITLE, false);
			StringParser.ParseStringArray(idString, ",", channelNum, cameraTitle);
			for (int i=0; i< channelNum; i++) {
				// Empty titles are shown as '---'.
				if (cameraTitle[i].length() == 0){
					cameraTitle[i] = "---";
					continue;
				}
				
				// decode titles given as '%'-separated hex byte pairs
				if (cameraTitle[i].contains("%")){
					String orginTitle = cameraTitle[i];
					String newTitle = "";
					String[] tmpArray = orginTitle.split("%");
					int ascii;
					// Splitting on '%' leaves an empty first piece, and each following pair of
					// pieces is one character with the second piece as the high byte: '%41%00'
					// gives '0041', which is 'A'.
					for(int j=1; j<tmpArray.length; j=j+2){
						String tmp = ""+tmpArray[j+1]+tmpArray[j];
						ascii = Integer.parseInt(tmp, 16);
						newTitle += (char)ascii;
					}
					cameraTitle[i] = newTitle;
				}
			}

			idString = StringParser.ParseString(loginHTML, OUT_TOTAL_PPS, true);
			totalPPS = Float.parseFloat(idString);
			
			hwVer = StringParser.ParseString(loginHTML, "HW_VER");
			// setSwVer reads vssType and bSupportSubStream, so it must run after both are set
			// above.
			setSwVer(StringParser.ParseString(loginHTML, "SW_VER"));
			
			// A value of 1 for either MJPEG or TRANSCODER clears the MPEG4 flag; any other value
			// leaves it as it was.
			idString = StringParser.ParseString(loginHTML, OUT_MJPEG, false);
			if (!idString.equals("")) {
				if (idString.equals("1"))
					streamMPEG4 = false;
			}
			idString = StringParser.ParseString(loginHTML, OUT_TRANSCODER, false);
			if (!idString.equals("")) {
				if (idString.equals("1"))
					streamMPEG4 = false;
			}
		} catch (Exception e) {
			DebugMessage.getInstance().debug("exception happens = " + e, DebugMessage.DEBUG_EXCEPTION);
			return PARSER_EXCEPTION;
		}
		
		dataAvailable = true;
		return PARSER_SUCCESS;
	}
	
	public boolean isAvailable() {
		return dataAvailable;
	}
	
	public String getThreadID() {
		return threadID;
	}
	
	public int getModelID() {
		return modelID;
	}
	
	public int getBrandID() {
		return brandID;
	}
	
	public int getChannelNum() {
		return channelNum;
	}
	
	/**
	 * IP cameras take the highest channel numbers: with 16 channels and 4 IP cameras, channels 13
	 * to 16 return true.
	 */
	public boolean isIPCamChannel(int channelId) {
		if(totalIPCamNum == 0)
			return false;
		else {
			if(channelId > channelNum-totalIPCamNum)
				return true;
			else
				return false;
		}
	}
	
	public int getNumOfIPCam() {
		return totalIPCamNum;
	}
	
	/**
	 * Channels are 1-based; out-of-range channels give 0 instead of throwing.
	 */
	public int getChannelDomeProtocol(int channel) {
		if(channel > channelNum || channel < 1)
			return 0;
		else
			return domeProtocol[channel - 1];
	}
	public String[] getDomeProtocolName(){
		return domeProtocolName;
	}
	
	public int getChannelDomeID(int channel) {
		if(channel > channelNum || channel < 1)
			return 0;
		else
			return domeID[channel - 1];
	}
	
	/**
	 * Out-of-range channels get a fixed placeholder title instead of throwing.
	 */
	public String getChannelTitle(int channel) {
		if(channel > channelNum || channel < 1)
			return "unknow";
		else
			return cameraTitle[channel - 1];
	}
	
	public float getTotalPPS() {
		return totalPPS;
	}
	
	public boolean getStreamMpeg4() {
		return streamMPEG4;
	}
	
	public String getSwVer() {
		return swVer;
	}
	
	/**
	 * Uses the part after the last '-'. If it is longer than four characters, a non-zero character
	 * before the last four enables both features at once; otherwise the last four are compared as
	 * text. For example '-10300' enables both, while '-08300' on a non-VSS device gives playback
	 * sub-stream ('8300' >= '8259') but not the event filter ('8300' < '8858'). A cleared
	 * sub-stream flag or an empty version turns off both sub-stream flags.
	 */
	public void setSwVer(String ver) {
		swVer = ver;
		if (!bSupportSubStream || ver.length() == 0) {
			bIsPBSubStreamable = false;
			bSupportSubStream = false;
			return;
		}
		int lastDash = swVer.lastIndexOf('-');
		String checkVer = swVer.substring(lastDash + 1);
		int checkLen = checkVer.length();
		
		if (checkVer.length() > 4) {
			for (int i=0 ; i< checkLen - 4; i++) {
				if(checkVer.charAt(i) > '0'){
					bIsPBSubStreamable = true;
					bSupportRealEventFilter = true;
					return;
				}
			}
			checkVer = checkVer.substring(checkLen - 4);
		}
		bIsPBSubStreamable = checkPBTwoStream(checkVer);		
		bSupportRealEventFilter = checkRealEventFilter(checkVer);
	}
	
	/**
	 * Compares strings lexicographically, which orders digit strings of equal length numerically.
	 */
	private boolean checkPBTwoStream(String checkVer) {
		String compareVer;
		if(vssType != NOT_VSS )
			compareVer = "0603";
		else
			compareVer = "8259";
		
		return (checkVer.compareTo(compareVer)>=0);
	}
	
	private boolean checkRealEventFilter(String checkVer) {
		String compareVer;
		if(vssType != NOT_VSS)
			compareVer = "0601";
		else
			compareVer = "8858";
		
		return (checkVer.compareTo(compareVer)>=0);
	}
	
	public String getHwVer() {
		return hwVer;
	}
	
	public void setHwVer (String ver) {
		hwVer = ver;
	}
	
	public boolean isPBDualStreamable() {
		return bIsPBSubStreamable;
	}
	
	public boolean isSupportSubStream() {
		return bSupportSubStream;
	}
	
	public boolean isSupportDS() {
		return bSupportDS;
	}
	
	public boolean isSupportRealEventFilter() {
		return bSupportRealEventFilter;
	}
	
	public boolean isSupportSwitchStreamType() {
		return bSupportSwitchStreamType;
	}

}
