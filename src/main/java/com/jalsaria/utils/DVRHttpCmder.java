/*
 * Drives an HTTP command session with a DVR for one bookmarked site. Login starts with
 * startDVRLogin, which runs a DDNS lookup. Its callback may resolve the host to an IP, then sends
 * a synchronous authenticated /auth/login and feeds the reply through onSuccess to
 * dealWithLoginResult, which stores the parsed DVRLogin. Later commands build URLs from the
 * bookmark address, the port and the login's thread ID, and are sent asynchronously with this
 * object as the callback; onSuccess and onFailed dispatch each result by request type to the login
 * callback or a listener. All requests share the per-site cookie store. setApp and several
 * listeners are read without null checks, so they must be set before the calls that use them.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.BrandID;
import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.DVRLogin;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IDDNSLookupCallback;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventFilterListener;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;
import com.jalsaria.utils.interfaces.ISetMenuConfigListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;

/**
 * Acts as its own HTTP and DDNS callback, so request results re-enter through onSuccess, onFailed,
 * onSuccessFindIP and onFailedFindIP.
 */
public class DVRHttpCmder implements IHttpRequestCallback, IDDNSLookupCallback
{
	/**
	 * Bandwidth levels index sBWStrings, so 0 sends LOW and 1 sends MIDDLE; other values have no
	 * entry in that array.
	 */
	public static final int BANDWIDTH_LOW = 0;
	public static final int BANDWIDTH_MIDDLE = 1;
	/**
	 * Playback action codes for sendPBAction; PB_RESUME has no case there and reaches RESUME
	 * through the default branch, like any unknown code.
	 */
	public static final int PB_FASTFORWARD = 0;
	public static final int PB_PAUSE = 1;
	public static final int PB_RESUME = 2;
	public static final int PB_FASTBACKWARD = 3;
	/**
	 * Channels per page in quad view, used by setStreamChannel to turn a page number into a
	 * channel range.
	 */
	public static final int QUAD_NUM = 4;
	/**
	 * Event list navigation codes for getEventList; only EVENT_START is reported as a new list,
	 * the others as updates.
	 */
	public static final int EVENT_START = 0;
	public static final int EVENT_NEXT = 1;
	public static final int EVENT_PRE = 2;
	public static final int EVENT_REFRESH = 3;
	private static final String sBWStrings[] =
	{ "LOW", "MIDDLE" };
	/**
	 * Parsed login reply, null until dealWithLoginResult parses one; most commands read its thread
	 * ID, so they need a completed login first.
	 */
	DVRLogin loginInfo = null;
	/**
	 * Picks showpbch.set over showch.set for channel commands and changes stream type choice; set
	 * on a successful playback start or by setInPBWhenEvent, cleared only on a successful stop.
	 */
	private boolean bOnPlayback = false;
	/**
	 * Toggled by setIsOnMainStreamStatus and consulted only when the DVR supports switching stream
	 * type.
	 */
	private boolean bOnMainStream = true;
	private MyApp appSetting = null;
	/**
	 * Selects the per-site cookie store in GlobalSetting, shared by every request this object
	 * sends.
	 */
	private int siteIndex = 0;
	BookmarkData bookmarkData;
	private IDVRLoginCallback loginCB;
	private IEventFilterListener eventFilterListener;
	private IEventListListener eventListListener;
	private IRelayoutActionListener relayoutListener;
	private ISetMenuConfigListener menuConfigListener;
	List<Cookie> cookies = null;
	/**
	 * Event most recently passed to startEvent, kept so callers can read it back after the start
	 * reply.
	 */
	private EventInfo currentRequestEvent = null;

	public DVRHttpCmder(int siteIndex)
	{
		super();
		this.siteIndex = siteIndex;
	}

	public void setApp(MyApp app)
	{
		appSetting = app;
	}

	public void setEventFilterListener(IEventFilterListener l)
	{
		eventFilterListener = l;
	}

	public void setEventListListener(IEventListListener l)
	{
		eventListListener = l;
	}

	public void setRelayoutListener(IRelayoutActionListener l)
	{
		relayoutListener = l;
	}

	public void setMenuConfigListener(ISetMenuConfigListener l)
	{
		menuConfigListener = l;
	}

	/**
	 * Sets the bookmark and login callback without starting a DDNS lookup or login, unlike
	 * startDVRLogin.
	 */
	public void setCallback(BookmarkData bookmarkData, IDVRLoginCallback cb)
	{
		this.bookmarkData = bookmarkData;
		loginCB = cb;
	}

	/**
	 * Begins login: the bookmark, possibly with its port changed, becomes the active target, and a
	 * DDNS lookup starts with this object as its callback, so the outcome arrives at
	 * onSuccessFindIP or onFailedFindIP.
	 */
	public void startDVRLogin(BookmarkData _bookmarkData, IDVRLoginCallback cb)
	{
		String address = _bookmarkData.getAddress();
		// DDNS hosts are always reached on port 80
		boolean isDdns = address.toLowerCase(Locale.ENGLISH).indexOf(".site-a.example") != -1 ||
				address.toLowerCase(Locale.ENGLISH).indexOf(".site-b.example") != -1 ||
				address.toLowerCase(Locale.ENGLISH).indexOf(".site-c.example") != -1 ||
				address.toLowerCase(Locale.ENGLISH).indexOf(".site-d.example") != -1 ||
				address.toLowerCase(Locale.ENGLISH).indexOf(".site-e.example") != -1;
		// The port is written into the bookmark passed in, so the caller's object keeps port 80
		// afterwards.
		if (isDdns)
		{
			_bookmarkData.setPort(80);
		}
		// Stored before the lookup starts because the lookup callbacks read bookmarkData and
		// loginCB.
		bookmarkData = _bookmarkData;
		loginCB = cb;

		DDNSLookupRequest ddnsLookupRequest = new DDNSLookupRequest();
		ddnsLookupRequest.init(_bookmarkData, this);
		ddnsLookupRequest.start();
	}

	/**
	 * For OEM types 3 and 4 with firmware not flagged as lower, the DDNS host name stays as the
	 * address. Otherwise the name is resolved, and the bookmark is rewritten with the numeric IP
	 * and the port from the lookup. Login is then sent synchronously with credentials, and its
	 * result is fed into onSuccess or onFailed as if it were an asynchronous reply.
	 */
	@Override
	public void onSuccessFindIP(String address, int port)
	{
		if ((appSetting.getOEMType() == 3 || appSetting.getOEMType() == 4) && !bookmarkData.isFW_Lower_870i())
		{
			// keep the bookmark address as it is
		}
		else
		{
			InetAddress ipAddress = null;
			try
			{
				ipAddress = InetAddress.getByName(address);
			}
			catch (UnknownHostException e)
			{
				// A failed resolution is reported as an I/O error for the login, and no login
				// request is sent.
				DebugMessage.getInstance().debug("cannot get real ip", DebugMessage.DEBUG_HTTP_CMD);
				onFailedFindIP(ErrorEnum.ERROR_HTTP_IOEXCEPTION.ordinal());
				return;
			}

			// Overwrites the bookmark, so later commands and later logins use the resolved IP
			// instead of the host name.
			bookmarkData.setAddress(ipAddress.getHostAddress());
			bookmarkData.setPort(port);

			DebugMessage.getInstance().debug("Real IP  : " + ipAddress.getHostAddress(), DebugMessage.DEBUG_HTTP_CMD);
			DebugMessage.getInstance().debug("Real Port: " + port, DebugMessage.DEBUG_HTTP_CMD);
			DebugMessage.getInstance().debug("Host  : " + bookmarkData.getAddress(), DebugMessage.DEBUG_HTTP_CMD);
		}

		// A relative path is enough here because sendCmd supplies the host separately as an
		// HttpHost.
		SyncHttpRequest request = sendCmd("/auth/login", true);

		int result = request.startRequest();
		if (result == ErrorEnum.ERROR_NONE.ordinal())
		{
			onSuccess(HTTP_DVRCMD_LOGIN, request.getResponseString());
		}
		else
		{
			onFailed(HTTP_DVRCMD_LOGIN, result);
		}
	}

	/**
	 * Lookup failures become login failures, so the caller sees a single error path.
	 */
	@Override
	public void onFailedFindIP(int errCode)
	{
		onFailed(HTTP_DVRCMD_LOGIN, errCode);
	}

	/**
	 * With no login recorded, reports logout success at once without contacting the DVR; otherwise
	 * asks the DVR to kick this session's own thread and waits for the asynchronous reply.
	 */
	public void logout()
	{
		if (loginInfo == null)
		{
			loginCB.onLogoutSuccess();
		}
		else
			sendAsynCmd("/Forcekick.set?ITSELF&THREAD_ID=" + loginInfo.getThreadID(), HTTP_DVRCMD_LOGOUT);
	}

	/**
	 * Synchronous query used during login. It returns ERROR_NONE without any request when not
	 * logged in, and on success stores the parsed HW_VER value in loginInfo.
	 */
	public int infoGetHWVer()
	{
		int result = ErrorEnum.ERROR_NONE.ordinal();
		if (loginInfo != null)
		{
			SyncHttpRequest request = sendCmd("/info.get?HW_VER", false);
			result = request.startRequest();
			if (result == ErrorEnum.ERROR_NONE.ordinal())
			{
				String hwVer = StringParser.ParseString(request.getResponseString(), "HW_VER");
				loginInfo.setHwVer(hwVer);
			}
		}
		return result;
	}

	/**
	 * Same pattern as infoGetHWVer, for the SW_VER key.
	 */
	public int infoGetSWVer()
	{
		int result = ErrorEnum.ERROR_NONE.ordinal();
		if (loginInfo != null)
		{
			SyncHttpRequest request = sendCmd("/info.get?SW_VER", false);
			result = request.startRequest();
			if (result == ErrorEnum.ERROR_NONE.ordinal())
			{
				String swVer = StringParser.ParseString(request.getResponseString(), "SW_VER");
				loginInfo.setSwVer(swVer);
			}
		}
		return result;
	}

	/**
	 * Requires a completed login; bw must be 0 or 1 to index sBWStrings.
	 */
	public void setBandWidth(int bw)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/bandwidth.set?" + sBWStrings[bw]);
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_SET_BANDWIDTH);
	}

	/**
	 * The reply is confirmed through onSetDualStreamSuccess only if it contains Success; otherwise
	 * onSetDualStreamFailed gets the error code.
	 */
	public void setDualStream(boolean bEnable)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/StreamType.set?");
		if (bEnable)
			sURLBuffer.append("VStream");
		else
			sURLBuffer.append("NormalStream");
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_SET_DUALSTREAM);
	}

	/**
	 * Success and failure both go to the login callback's audio methods, and success needs a reply
	 * containing Success.
	 */
	public void setAudioEnable(boolean bEnable)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/audio.set?");
		if (bEnable)
			sURLBuffer.append("ON");
		else
			sURLBuffer.append("OFF");
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_SET_AUDIO);
	}

	/**
	 * Computes a half-open channel range [startCH, endCH) for one channel or one quad page, clamps
	 * it to the DVR's channel count, and sends it to showch.set or showpbch.set depending on
	 * playback state.
	 */
	public void setStreamChannel(int page, boolean bSingleChannel)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		if (!bOnPlayback)
			sURLBuffer.append("/showch.set?");
		else
			sURLBuffer.append("/showpbch.set?");
		int startCH = 0, endCH = 0;
		if (bSingleChannel)
		{
			// Single view: page 2 gives startCH 3 and endCH 4, so only ch3 is sent.
			startCH = page + 1;
			endCH = startCH + 1;
		}
		else
		{
			// Quad view: page 1 gives startCH 5 and endCH 9, i.e. ch5 to ch8.
			startCH = page * QUAD_NUM + 1;
			endCH = startCH + QUAD_NUM;
		}
		// Because the end is exclusive, channel count plus one is the highest allowed end. With 4
		// channels and quad page 1, startCH stays 5 and endCH is clamped to 5, so no channel
		// entries are sent; a start below 1 or past the bound resets to 1.
		int boundedIndex = loginInfo.getChannelNum() + 1;// out of bound
		if (startCH < 1 || startCH > boundedIndex)
			startCH = 1;
		if (endCH < 1 || endCH > boundedIndex)
			endCH = boundedIndex;
		sURLBuffer.append(getSetCHString(startCH, endCH));
		// No leading & is needed because every entry from getSetCHString already ends in one.
		sURLBuffer.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_SET_CH);
	}

	/**
	 * Only the six move and zoom directions build a request; any other direction returns without
	 * sending. speed goes out as PERCENTAGE, and the dome ID and protocol for ch come from the
	 * login info.
	 */
	public void sendDomeStart(int ch, int speed, DomeActionEnum direction)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/dome.set?");
		switch (direction)
		{
		case DOME_MOVE_UP:
			sURLBuffer.append("UP");
			break;
		case DOME_MOVE_LEFT:
			sURLBuffer.append("LEFT");
			break;
		case DOME_MOVE_DOWN:
			sURLBuffer.append("DOWN");
			break;
		case DOME_MOVE_RIGHT:
			sURLBuffer.append("RIGHT");
			break;
		case DOME_ZOOM_IN:
			sURLBuffer.append("ZOOM_IN");
			break;
		case DOME_ZOOM_OUT:
			sURLBuffer.append("ZOOM_OUT");
			break;
		default:
			return;
		}
		sURLBuffer.append("&PERCENTAGE=" + speed);
		sURLBuffer.append("&CH=" + ch);
		sURLBuffer.append("&DOME_ID=" + loginInfo.getChannelDomeID(ch));
		sURLBuffer.append("&DOME_PROTOCOL=" + loginInfo.getChannelDomeProtocol(ch));
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_DOME_CONTROL);
	}

	/**
	 * Stops dome motion on ch, using the same dome ID, protocol and response type as
	 * sendDomeStart.
	 */
	public void sendDomeStop(int ch)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/dome.set?" + "STOP");
		sURLBuffer.append("&CH=" + ch);
		sURLBuffer.append("&DOME_ID=" + loginInfo.getChannelDomeID(ch));
		sURLBuffer.append("&DOME_PROTOCOL=" + loginInfo.getChannelDomeProtocol(ch));
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_DOME_CONTROL);
	}

	/**
	 * Moves the dome on ch to the numbered preset; the result shares the dome control response
	 * type.
	 */
	public void sendGoPreset(int preset, int ch)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/dome.set?" + "GO_PRESET=" + preset);
		sURLBuffer.append("&CH=" + ch);
		sURLBuffer.append("&DOME_ID=" + loginInfo.getChannelDomeID(ch));
		sURLBuffer.append("&DOME_PROTOCOL=" + loginInfo.getChannelDomeProtocol(ch));
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_DOME_CONTROL);
	}

	/**
	 * The flag only changes the response type, which decides in parsePBTime whether the range goes
	 * to the login callback or the event filter listener. This request carries no THREAD_ID.
	 */
	public void getPBTime(boolean bForEventFilter)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/info.get?PBTime");
		if (!bForEventFilter)
			sendAsynCmd(sURLBuffer.toString(), HTTP_GET_PBTIME);
		else
			sendAsynCmd(sURLBuffer.toString(), HTTP_GET_PBTIME_FOREVENT);
	}

	/**
	 * startTime is sent unchanged; bOnPlayback is set only when the reply contains Success.
	 */
	public void startPB(long startTime)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/Playback.set?START");
		sURLBuffer.append("&StartTime=" + startTime);
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sURLBuffer.toString(), HTTP_START_PB);
	}

	/**
	 * bOnPlayback is cleared only on a successful reply, so after a failed stop, channel commands
	 * keep using the playback path.
	 */
	public void stopPB()
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/Playback.set?STOP");
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sURLBuffer.toString(), HTTP_STOP_PB);
	}

	/**
	 * The reply is parsed by parsePBSpeed into a display speed string for the login callback.
	 */
	public void sendPBAction(int type)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		switch (type)
		{
		case PB_FASTFORWARD:
			sURLBuffer.append("/Playback.set?FastForward");
			break;
		case PB_PAUSE:
			sURLBuffer.append("/Playback.set?PAUSE");
			break;
		case PB_FASTBACKWARD:
			sURLBuffer.append("/Playback.set?FastBackward");
			break;
		default:
			sURLBuffer.append("/Playback.set?RESUME");
			break;
		}
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sURLBuffer.toString(), HTTP_PB_ACTION);
	}

	/**
	 * EVENT_REFRESH sends the same START query as EVENT_START but marks the reply as an update, so
	 * the list listener gets onGetUpdateEventList instead of onGetEventList.
	 */
	public void getEventList(int type)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		int requestType = HTTP_UPDATE_EVENTLIST;
		switch (type)
		{
		case EVENT_START:
			sURLBuffer.append("/event.get?START");
			requestType = HTTP_GET_EVENTLIST;
			break;
		case EVENT_NEXT:
			sURLBuffer.append("/event.get?NEXT");
			break;
		case EVENT_PRE:
			sURLBuffer.append("/event.get?PRE");
			break;
		case EVENT_REFRESH:
			sURLBuffer.append("/event.get?START");
			// request type is 12
			break;

		}
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sURLBuffer.toString(), requestType);
	}

	/**
	 * A null condition means an unfiltered refresh. Otherwise each filter is appended only when
	 * set: channel, event type, and a time window that is added only when both calendars are
	 * present.
	 */
	public void getEventListByFilter(EventFilterCondition condition)
	{
		if (condition == null)
		{
			getEventList(EVENT_REFRESH);
		}
		else
		{
			// start at 0 and refresh
			StringBuffer sURLBuffer = new StringBuffer("http://");
			sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
			sURLBuffer.append("/event.get?START&");
			int requestType = HTTP_UPDATE_EVENTLIST;
			// Channels are sent zero-based, so a selected channel 1 goes out as CH=0.
			if (condition.getSelectedCH() != EventFilterCondition.ANY_CH)
				sURLBuffer.append("CH=" + (condition.getSelectedCH() - 1) + "&");
			if (condition.getSelectedType() != EventFilterCondition.ANY_TYPE)
			{
				int iType = 0;
				// Motion maps to 1, Loss to 2 and Alarm to 3; any other selected type still sends
				// Type=0.
				switch (condition.getSelectedType())
				{
				case EventInfo.Loss:
					iType = 2;
					break;
				case EventInfo.Motion:
					iType = 1;
					break;
				case EventInfo.Alarm:
					iType = 3;
					break;
				default:
					break;

				}
				sURLBuffer.append("Type=" + iType + "&");
			}
			if (condition.getSelectedStartCal() != null && condition.getSelectedEndCal() != null)
			{
				// times are sent in seconds
				long startTime = condition.getSelectedStartCal().getTimeInMillis();
				// Calendar millis are divided by 1000, and the remainder is dropped; for example
				// 90,500 ms becomes 90 s.
				startTime = startTime / 1000;
				long endTime = condition.getSelectedEndCal().getTimeInMillis();
				endTime = endTime / 1000;
				sURLBuffer.append("&Start=" + startTime + "&End=" + endTime + "&");
			}

			sURLBuffer.append("THREAD_ID=" + loginInfo.getThreadID());
			DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
			sendAsynCmd(sURLBuffer.toString(), requestType);
		}
	}

	public EventInfo getCurrentEvent()
	{
		return this.currentRequestEvent;
	}

	/**
	 * The event is stored before sending, so getCurrentEvent returns it even if the start later
	 * fails; the DVR receives the event's play index.
	 */
	public void startEvent(EventInfo event)
	{
		currentRequestEvent = event;
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/event.set?Index=" + event.getPlayIndex());
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sURLBuffer.toString(), HTTP_START_EVENT);
	}

	/**
	 * Status request without THREAD_ID; the reply is parsed by parseRelayoutStatus.
	 */
	public void getRelayoutStatus()
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/info.get?RelayOutStatus");
		sendAsynCmd(sURLBuffer.toString(), HTTP_GET_RELAYOUT_STATUS);
	}

	/**
	 * Sets relay output index to status; the result goes to relayoutListener, which must be set
	 * first.
	 */
	public void setRelayout(int index, int status)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/RelayOut.set?RELAYOUT[" + index + "]=" + status);
		sURLBuffer.append("&THREAD_ID=" + loginInfo.getThreadID());
		sendAsynCmd(sURLBuffer.toString(), HTTP_SET_RELAYOUT_STATUS);
	}

	/**
	 * Does nothing before login. Otherwise it sends chN=0 for every channel from 1 to the channel
	 * count on the live or playback path; with 4 channels the query is ch1=0&ch2=0&ch3=0&ch4=0&
	 * followed by THREAD_ID.
	 */
	public void stopAllStream()
	{
		if (loginInfo != null)
		{
			StringBuffer sURLBuffer = new StringBuffer("http://");
			sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
			if (!bOnPlayback)
				sURLBuffer.append("/showch.set?");
			else
				sURLBuffer.append("/showpbch.set?");
			int channelNum = loginInfo.getChannelNum();
			for (int i = 0; i < channelNum; i++)
				sURLBuffer.append("ch" + (i + 1) + "=" + 0 + "&");
			sURLBuffer.append("THREAD_ID=" + loginInfo.getThreadID());
			DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
			sendAsynCmd(sURLBuffer.toString(), HTTP_SET_CH);
		}
	}

	/**
	 * No thread ID is sent; the reply is parsed into a DVRConfig by parserConfiguration.
	 */
	public void getMenuConfig()
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/auth/config.get");
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_GET_MENU_CONFIG);
	}

	/**
	 * setStr is appended verbatim and THREAD_ID follows it directly, so a non-empty setStr must
	 * end with &.
	 */
	public void setMenuConfig(String setStr)
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/auth/config.set?");
		sURLBuffer.append(setStr);
		sURLBuffer.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_SET_MENU_CONFIG);
	}

	/**
	 * Its response type is among those onSuccess accepts without a Success marker in the reply.
	 */
	public void getCameraTitle()
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/info.get?CAMERA_TITLE&");
		sURLBuffer.append("THREAD_ID=" + loginInfo.getThreadID());
		DebugMessage.getInstance().debug(sURLBuffer.toString(), DebugMessage.DEBUG_HTTP_CMD);
		sendAsynCmd(sURLBuffer.toString(), HTTP_GET_CAMERA_TITLE);
	}

	/**
	 * Builds, without sending, a live video URL for channels 1 to 4, using the same stream type
	 * rules as the channel commands.
	 */
	public String getStartStreamerURL()
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(bookmarkData.getAddress() + ":" + bookmarkData.getPort());
		sURLBuffer.append("/video.vdo?action=live&");
		sURLBuffer.append(getSetCHString(1, 5));
		sURLBuffer.append("THREAD_ID=" + loginInfo.getThreadID());
		return sURLBuffer.toString();
	}

	/**
	 * Builds but does not start a synchronous GET; callers run startRequest themselves.
	 * Credentials are attached only when isNeedAuth is true, and the site's cookie store is shared
	 * with the asynchronous path.
	 */
	private SyncHttpRequest sendCmd(String sCmd, boolean isNeedAuth)
	{
		SyncHttpRequest request = new SyncHttpRequest();
		HttpHost host = new HttpHost(bookmarkData.getAddress(), bookmarkData.getPort());
		UsernamePasswordCredentials credentials = null;
		if (isNeedAuth)
			credentials = new UsernamePasswordCredentials(bookmarkData.getUsername(), bookmarkData.getPassword());
		HttpGet cmd = new HttpGet(sCmd);
		request.initWithArgs(host, credentials, cmd, GlobalSetting.getInstance().getCookieStore(siteIndex));
		return request;
	}

	/**
	 * Starts an asynchronous GET that always carries the bookmark credentials and reports back to
	 * this object with cmdType as the request type; sCmd here is a full URL.
	 */
	private void sendAsynCmd(String sCmd, int cmdType)
	{
		AsynHttpRequest request = new AsynHttpRequest(this);
		HttpHost host = new HttpHost(bookmarkData.getAddress(), bookmarkData.getPort());
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(bookmarkData.getUsername(),
				bookmarkData.getPassword());
		HttpGet cmd = new HttpGet(sCmd);
		request.initWithArgs(host, credentials, cmd, cmdType, GlobalSetting.getInstance().getCookieStore(siteIndex));
		request.start();
	}

	/**
	 * Does nothing when no login callback is set. Set-style replies must contain Success, while
	 * query replies and the login reply are accepted as they are and parsed by their own handlers.
	 * A rejected reply containing Unsupported becomes ERROR_UNSUPPORT and any other becomes
	 * ERROR_NON_SUCCESS, both routed through onFailed.
	 */
	@Override
	public void onSuccess(int type, String sResult)
	{
		if (loginCB != null)
		{
			// check if result has "Success"

			if ((sResult.contains("Success") || type == HTTP_DVRCMD_LOGIN || type == HTTP_GET_PBTIME || type == HTTP_GET_PBTIME_FOREVENT || type == HTTP_GET_EVENTLIST || type == HTTP_GET_RELAYOUT_STATUS
					|| type == HTTP_GET_MENU_CONFIG || type == HTTP_UPDATE_EVENTLIST || type == HTTP_GET_CAMERA_TITLE))
			
			{
				switch (type)
				{
				case HTTP_DVRCMD_LOGIN:
					dealWithLoginResult(sResult);
					break;
				case HTTP_DVRCMD_LOGOUT:
					loginCB.onLogoutSuccess();
					break;
				// Bandwidth and channel changes need no notification on success.
				case HTTP_SET_BANDWIDTH:
					break;
				case HTTP_SET_CH:
					break;
				case HTTP_SET_DUALSTREAM:
					loginCB.onSetDualStreamSuccess();
					break;
				case HTTP_SET_AUDIO:
					loginCB.onSetAudioSuccess();
					break;
				case HTTP_GET_PBTIME:
				case HTTP_GET_PBTIME_FOREVENT:
					parsePBTime(sResult, (type == HTTP_GET_PBTIME_FOREVENT) ? true : false);
					break;
				case HTTP_START_PB:
					// The playback flag changes only here, on confirmed replies, so later channel
					// commands pick the matching path.
					bOnPlayback = true;
					loginCB.onStartPB();
					break;
				case HTTP_STOP_PB:
					bOnPlayback = false;
					loginCB.onStopPB();
					break;
				case HTTP_GET_EVENTLIST:
					parseEventList(sResult, type);
					break;
				case HTTP_UPDATE_EVENTLIST:
					parseEventList(sResult, type);
					break;
				case HTTP_START_EVENT:
					loginCB.onStartEventSuccess();
					break;
				case HTTP_PB_ACTION:
					parsePBSpeed(sResult);
					break;
				case HTTP_GET_RELAYOUT_STATUS:
					parseRelayoutStatus(sResult);
					break;
				case HTTP_SET_RELAYOUT_STATUS:
					// relayoutListener and menuConfigListener are used without null checks, so
					// they must be set before their commands are sent.
					relayoutListener.onSetRelayoutSuccess();
					break;
				case HTTP_GET_MENU_CONFIG:
					parserConfiguration(sResult);
					break;
				case HTTP_SET_MENU_CONFIG:
					menuConfigListener.onSetMenuSuccess();
					break;
				}
			} 
			else if (sResult.contains("Unsupported")) {
				onFailed(type, ErrorEnum.ERROR_UNSUPPORT.ordinal());
			} 
			else {
				onFailed(type, ErrorEnum.ERROR_NON_SUCCESS.ordinal());
			}
		}
	}

	/**
	 * Maps each request type to its failure notification. Bandwidth and channel failures are
	 * ignored, and the playback, event list, PB time and menu config queries share
	 * onOperationFailed.
	 */
	@Override
	public void onFailed(int type, int resultCode)
	{
		switch (type)
		{
		case HTTP_DVRCMD_LOGIN:
			int errorType = resultCode;
			// For OEM type 3, an authentication failure is reported as a wrong device instead.
			if (appSetting.getOEMType() == 3)
				if (resultCode == ErrorEnum.ERROR_AUTH.ordinal())
					errorType = ErrorEnum.ERROR_WRONGDEVICE.ordinal();
			loginCB.onLoginFailed(errorType);
			break;
		case HTTP_DVRCMD_LOGOUT:
			loginCB.onLogoutFailed(resultCode);
			break;
		case HTTP_SET_BANDWIDTH:
			break;
		case HTTP_SET_CH:
			break;
		case HTTP_SET_DUALSTREAM:
			loginCB.onSetDualStreamFailed(resultCode);
			break;
		case HTTP_SET_AUDIO:
			loginCB.onSetAudioFailed(resultCode);
			break;
		case HTTP_GET_PBTIME:
		case HTTP_START_PB:
		case HTTP_STOP_PB:
		case HTTP_GET_EVENTLIST:
		case HTTP_UPDATE_EVENTLIST:
		case HTTP_PB_ACTION:
		case HTTP_GET_PBTIME_FOREVENT:
		case HTTP_GET_MENU_CONFIG:
			loginCB.onOperationFailed();
			break;
		case HTTP_START_EVENT:
			loginCB.onStartEventFailed();
			break;
		case HTTP_GET_RELAYOUT_STATUS:
			loginCB.onGetRelayoutFailed(resultCode);
			break;
		case HTTP_SET_RELAYOUT_STATUS:
			relayoutListener.onSetRelayoutFailed();
			break;
		case HTTP_SET_MENU_CONFIG:
			menuConfigListener.onSetMenuFailed(resultCode);
			break;
		}
	}

	/**
	 * Parses the login reply into a new DVRLogin. loginInfo is assigned before the brand check, so
	 * it stays set even when the brand ID does not match and login is reported as failed. On
	 * success, missing hardware and software versions are fetched synchronously; their results are
	 * not checked, and onLoginSuccess is called either way.
	 */
	public void dealWithLoginResult(String result)
	{
		int ret = 0;
		DVRLogin theLogin = new DVRLogin();
		ret = theLogin.parsingLoginHTML(result);
		if (ret != ErrorEnum.ERROR_NONE.ordinal())
			onFailed(HTTP_DVRCMD_LOGIN, ret);
		else
		{
			loginInfo = theLogin;
			boolean bBrandIDCorrect = BrandID.checkIfFitBrandID(appSetting.getOEMType(), loginInfo.getBrandID());
			if (!bBrandIDCorrect)
			{
				ret = ErrorEnum.ERROR_BRANDID.ordinal();
				onFailed(HTTP_DVRCMD_LOGIN, ret);
			}
			else
			{
				if (loginInfo.getHwVer() == null)
					infoGetHWVer();
				if (loginInfo.getSwVer() == null)
					infoGetSWVer();
				loginCB.onLoginSuccess();
			}
		}
	}

	public DVRLogin getLoginInfo()
	{
		return loginInfo;
	}

	public boolean isOnPlayback()
	{
		return bOnPlayback;
	}

	/**
	 * Flips the state rather than setting it, so two calls restore the original value.
	 */
	public void setIsOnMainStreamStatus()
	{
		bOnMainStream = !bOnMainStream;
	}

	public boolean isOnMainStream()
	{
		return bOnMainStream;
	}

	/**
	 * The flag stays true until a successful stop-playback reply clears it.
	 */
	public void setInPBWhenEvent()
	{
		// mark playback state while an event is played
		bOnPlayback = true;
	}

	/**
	 * Builds ch<i>=<type>& entries for i from start to end minus one. Type 2 is used when stream
	 * switching is supported and the sub stream is selected, or, without switching support, for IP
	 * camera channels when a sub stream is supported live or dual stream in playback; otherwise
	 * type 1. For example, (1, 3) with none of that support gives ch1=1&ch2=1&.
	 */
	private String getSetCHString(int start, int end)
	{
		StringBuffer retBuffer = new StringBuffer();
		for (int i = start; i < end; i++)
		{
			String streamType = "1&";
			if (loginInfo.isSupportSwitchStreamType())
			{
				if (!bOnMainStream)
				{
					streamType = "2&";
				}
			}
			else
			{
				if (((!bOnPlayback && loginInfo.isSupportSubStream()) || (bOnPlayback && loginInfo.isPBDualStreamable())))
				{
					if (loginInfo.isIPCamChannel(i))
					{
						streamType = "2&";
					}
				}
			}
			retBuffer.append("ch" + i + "=" + streamType);
		}
		return retBuffer.toString();
	}

	/**
	 * Reports no playback when the reply is null, lacks StartTime, lacks either value, or the
	 * start is not before the end. For example, 100 and 200 give a range, while 200 and 200 give
	 * none; non-numeric values make Long.parseLong throw.
	 */
	private void parsePBTime(String s, boolean bForEvent)
	{
		if (s == null)
			loginCB.onGetNoPB();
		else if (s.indexOf("StartTime") == -1)
			loginCB.onGetNoPB();
		else
		{
			String sPBStart = StringParser.ParseString(s, "StartTime");
			String sPBEnd = StringParser.ParseString(s, "EndTime");
			if (sPBStart == null || sPBEnd == null)
				loginCB.onGetNoPB();
			else
			{
				long pbStart = Long.parseLong(sPBStart);
				long pbEnd = Long.parseLong(sPBEnd);
				if (pbStart >= pbEnd)
					loginCB.onGetNoPB();
				else if (!bForEvent)
					loginCB.onGetPBTime(pbStart, pbEnd);
				else
					eventFilterListener.onGetPBTime(pbStart, pbEnd);
			}

		}
	}

	/**
	 * A nonzero parse result goes to onGetEventListFailed; both outcomes are dropped when no event
	 * list listener is set.
	 */
	private void parseEventList(String s, int requestType)
	{
		// this function only for get event list 11 & 12
		EventList list = new EventList();
		int ret = list.parseEventListHTML(s);
		if (ret != 0)
		{
			if (eventListListener != null)
				eventListListener.onGetEventListFailed(ret);
		}
		else
		{
			if (eventListListener != null)
			{
				if (HTTP_GET_EVENTLIST == requestType)
					eventListListener.onGetEventList(list);
				else
					// it means request type==12
					eventListListener.onGetUpdateEventList(list);
			}
		}
	}

	/**
	 * The first three characters of SPEED are dropped and the rest is shown with an X suffix; a <
	 * anywhere in the value marks reverse and adds a minus sign.
	 */
	private void parsePBSpeed(String s)
	{
		String sSPEED = StringParser.ParseString(s, "SPEED");
		String speed = sSPEED.substring(3);
		String ret;
		if (sSPEED.contains("<"))
		{
			ret = "-" + speed + "X";
		}
		else
		{
			ret = speed + "X";
		}
		loginCB.onGetPBActionResult(ret);
	}

	/**
	 * Reads TotalRelayOut, then one value per relay from keys RelayOutA, RelayOutB and so on, so a
	 * count of 3 reads A to C. A count below 1 is reported as unsupported, and any parse error,
	 * including a missing count, becomes onOperationFailed.
	 */
	private void parseRelayoutStatus(String s)
	{
		String sCount = StringParser.ParseString(s, "TotalRelayOut");
		try
		{
			int count = Integer.parseInt(sCount);
			if (count >= 1)
			{
				ArrayList<Integer> status = new ArrayList<Integer>();
				for (int i = 0; i < count; i++)
				{
					char cTarget = (char) ('A' + i);
					String sTarget = "RelayOut" + cTarget;
					String sStatus = StringParser.ParseString(s, sTarget);
					Integer iStat = Integer.parseInt(sStatus);
					status.add(iStat);
				}
				loginCB.onGetRelayoutStatus(status);
			}
			else
			{
				onFailed(HTTP_GET_RELAYOUT_STATUS, ErrorEnum.ERROR_UNSUPPORT.ordinal());
			}
		}
		catch (Exception e)
		{
			loginCB.onOperationFailed();
		}

	}

	/**
	 * Parsing reads loginInfo, so a login must have completed first.
	 */
	private void parserConfiguration(String s)
	{
		DVRConfig config = new DVRConfig();
		int ret = config.parsingCoinfigHTML(s, loginInfo);
		if (ret != DVRConfig.PARSER_SUCCESS)
			loginCB.onOperationFailed();
		else
			loginCB.onGetMenuConfig(config);
	}

	/**
	 * Static query outside a session: DDNS hosts switch to port 80, the address is lowercased with
	 * the default locale, and the port string must be numeric. The request carries no credentials
	 * or cookie store and is returned after it has been started.
	 */
	public static AsynHttpRequest getAccount(String address, String port, String ssotkp, IHttpRequestCallback cb)
	{
		boolean isDdns = address.toLowerCase(Locale.getDefault()).indexOf(".site-a.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-b.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-c.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-d.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-e.example") != -1;
		if (isDdns)
			port = "80";
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(address + ":" + port + "/index?ssotkp=" + ssotkp);
		AsynHttpRequest request = new AsynHttpRequest(cb);
		HttpHost host = new HttpHost(address, Integer.parseInt(port));
		HttpGet cmd = new HttpGet(sURLBuffer.toString());
		request.initWithArgs(host, null, cmd, HTTP_NO_NEED_TO_MARK, null);
		request.start();
		return request;
	}

	/**
	 * Same host and port handling as getAccount, for the MAC address query.
	 */
	public static AsynHttpRequest getMACAddress(String address, String port, IHttpRequestCallback cb)
	{
		boolean isDdns = address.toLowerCase(Locale.getDefault()).indexOf(".site-a.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-b.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-c.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-d.example") != -1 ||
				address.toLowerCase(Locale.getDefault()).indexOf(".site-e.example") != -1;
		if (isDdns)
			port = "80";
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(address + ":" + port + "/info.get?MAC");
		AsynHttpRequest request = new AsynHttpRequest(cb);
		HttpHost host = new HttpHost(address, Integer.parseInt(port));
		HttpGet cmd = new HttpGet(sURLBuffer.toString());
		request.initWithArgs(host, null, cmd, HTTP_NO_NEED_TO_MARK, null);
		request.start();
		return request;
	}

	/**
	 * Cookie store notifications are ignored here; requests already use the per-site store from
	 * GlobalSetting.
	 */
	@Override
	public void onGetCookieStore(CookieStore cookie) {
	}

	@Override
	public void needToGetCompany() {
	}
}
