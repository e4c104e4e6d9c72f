/*
 * Talks to a cloud service over HTTPS to list an account's devices or companies, and turns a
 * chosen device into login details. It gets those details either through a relay login or by
 * reading an account straight from the device. Each start method sets cmdType and currentCallback,
 * and the single onSuccess/onFailed pair dispatches on cmdType, so starting a new request before
 * the previous reply arrives sends that reply down the new route. setSite must be called first,
 * because every request reads credentials from site. The device-detail path chains cloud login,
 * then either account plus MAC address or relay login, and carries selectedDeviceInfo between the
 * steps.
 */
package com.garvanex.nat;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.StringParser;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudConnector implements IHttpRequestCallback
{
	/**
	 * Holds the request currently in flight; each step replaces it.
	 */
	private AsynHttpRequest currentRequest = null;
	private ICloudConnectCallback currentCallback = null;
	
	private BookmarkData site = null;
	/**
	 * Key under which onGetCookieStore stores captured cookies in GlobalSetting.
	 */
	private int siteIndex = 0;
	
	/**
	 * Pending step that decides how onSuccess and onFailed route a reply, so it is set before each
	 * request starts.
	 */
	private int cmdType = 0;	
	final private static int COMMAND_GET_DEVICE = 0;
	final private static int COMMAND_LOGIN_CLOUD = 1;
	final private static int COMMAND_GET_ACCOUNT = 2;
	final private static int COMMAND_GET_MAC_ADDRESS = 3;
	final private static int COMMAND_LOGIN_NVR_RELAY = 4;
	final private static int COMMAND_GET_COMPNAY = 5;
	
	/**
	 * Static and shared by every connector. These stay null until setURL assigns them for a
	 * supported type.
	 */
	public static String sCloudURL = null;
	public static String sDeviceRegURL = null;
	public static String sDeviceForgotPwURL = null;
	final static public String DEVICE_LIST_URL = "/api/devices";
	final static public String COMPANY_LIST_URL = "/api/companies";	

	
	private CloudDeviceInfo selectedDeviceInfo = null;
	/**
	 * Both lists are reused: each parse clears them, then passes the same list object to the
	 * callback, so a later fetch alters a list handed out earlier.
	 */
	ArrayList <CloudDevice> cloudDevices = new ArrayList <CloudDevice>();
	ArrayList <CloudCompany> cloudCompanies = new ArrayList <CloudCompany>();
	
	/**
	 * Taken from the account reply and kept until the MAC reply arrives, when the two are
	 * combined.
	 */
	private String accountInMD5 = null;
	public static final String DEVICE_LOGIN_URL = "/api/device/login/";
	
	public CloudConnector()
	{

	}
	
	public interface ICloudConnectCallback
	{
		void onGetDevice(ArrayList <CloudDevice> devices);
		void onGetDeviceFailed();
		void onGetAnotherAdmin();
		void onGetConnectionFullMsg();
		void onGetLoginInfo(CloudDeviceInfo adminDeviceInfo, String loginInfo);
		void onGetDirectlyAccount(CloudDeviceInfo adminDeviceInfo, String user, String password);
		void onGetDetailFailed();
		void onGetCompany(ArrayList <CloudCompany> companies);
	}
	
	/**
	 * Asks the cloud to log in to one device by its ID. For example, ID abc sends GET
	 * /api/device/login/abc?rhttpl=1 to sCloudURL on port 443 with the site's credentials, and the
	 * reply goes to onGetLoginCloudResult.
	 */
	public void loginCloudServerViaDeviceID(CloudDevice selected, ICloudConnectCallback callback)
	{
		cmdType = COMMAND_LOGIN_CLOUD;
		this.currentCallback = callback;
		currentRequest = new AsynHttpRequest(this);
		
		HttpHost host = new HttpHost(sCloudURL, 443, "https");
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());

		String strCmd = DEVICE_LOGIN_URL+selected.getID()+"?rhttpl=1";
		HttpGet cmd = new HttpGet(strCmd);
		
		currentRequest.initWithArgs(host, credentials, cmd,null);
		currentRequest.start();
	}	

	
	/**
	 * Fetches the account's device list; bCheckReseller turns on the request's reseller check
	 * before it starts.
	 */
	public void getDevicesFromCloud(ICloudConnectCallback callback,boolean bCheckReseller)
	{
		cmdType = COMMAND_GET_DEVICE;
		this.currentCallback = callback;
				
		currentRequest = new AsynHttpRequest(this);
		if( bCheckReseller )
		{
			currentRequest.setResellerCheck();
		}
		
		HttpHost host = new HttpHost(sCloudURL, 443, "https");
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
		HttpGet cmd = new HttpGet(DEVICE_LIST_URL);
		
		currentRequest.initWithArgs(host, credentials, cmd, null);
		currentRequest.start();
	}
	
	/**
	 * First direct-connection step: asks the device itself for its account, using the host, port
	 * and token parsed from the cloud login reply.
	 */
	private void getAccount()
	{		
		cmdType = COMMAND_GET_ACCOUNT;
		currentRequest = DVRHttpCmder.getAccount(selectedDeviceInfo.getHost(), selectedDeviceInfo.getPort(), selectedDeviceInfo.getSsotkp(), this);
	}
	
	/**
	 * Second direct-connection step, issued only after accountInMD5 has been filled.
	 */
	private void getMAC()
	{
		cmdType = COMMAND_GET_MAC_ADDRESS;
		currentRequest = DVRHttpCmder.getMACAddress(selectedDeviceInfo.getHost(), selectedDeviceInfo.getPort(), this);
	}
	
	/**
	 * Called by the request layer. It keeps the current callback, so the company list reaches the
	 * same caller through onGetCompany.
	 */
	@Override
	public void needToGetCompany()
	{
		cmdType = COMMAND_GET_COMPNAY;
		currentRequest = new AsynHttpRequest(this);
		
		HttpHost host = new HttpHost(sCloudURL, 443, "https");
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
		HttpGet cmd = new HttpGet(COMPANY_LIST_URL);
		
		currentRequest.initWithArgs(host, credentials, cmd, null);
		currentRequest.start();
	}
	
	@Override
	public void onSuccess(int requestID, String result)
	{
		switch (cmdType) 
		{
		case COMMAND_LOGIN_CLOUD:
			onGetLoginCloudResult(result);
			break;
		case COMMAND_GET_ACCOUNT:
			onGetAccountResult(result);
			break;
		case COMMAND_GET_MAC_ADDRESS:
			onGetMACAddress(result);
			break;
		case COMMAND_LOGIN_NVR_RELAY:
			onLoginOverRelay(result);
			break;
		case COMMAND_GET_DEVICE:
			onGetDeviceList(result);
			break;
		case COMMAND_GET_COMPNAY:
			onGetCompanyList(result);
			break;
		}
	}

	/**
	 * Failures fall into two groups: list fetches report onGetDeviceFailed and device-detail steps
	 * report onGetDetailFailed. The callback is then dropped, so a later reply reaches no one.
	 */
	@Override
	public void onFailed(int requestID, int errorCode)
	{
		if(this.currentCallback != null)
		{
			switch(cmdType)
			{
				case COMMAND_GET_DEVICE:
				case COMMAND_GET_COMPNAY:
					this.currentCallback.onGetDeviceFailed();
					break;
				case COMMAND_LOGIN_CLOUD:
				case COMMAND_GET_ACCOUNT:
				case COMMAND_GET_MAC_ADDRESS:
				case COMMAND_LOGIN_NVR_RELAY:
					this.currentCallback.onGetDetailFailed();
					break;
			}
		}
		
		this.currentCallback = null;
	}
	
	/**
	 * Expects {"content":[{"id","name","host","port"},...]}. A missing field or malformed JSON
	 * fails the whole list rather than skipping one entry, while an empty array still reports
	 * success with an empty list.
	 */
	private void onGetDeviceList(String strJSON)
	{
		cloudDevices.clear();
		try
		{
			JSONObject aJson;
			JSONObject jsonMain = new JSONObject(strJSON);
			JSONArray jsonDevices = jsonMain.getJSONArray("content");
			
			for(int i = 0; i < jsonDevices.length(); i++)
			{
				aJson = jsonDevices.getJSONObject(i);
				
				CloudDevice aDevice = new CloudDevice();
				
				aDevice.setID(aJson.getString("id"));
				aDevice.setName(aJson.getString("name"));
				aDevice.setHost(aJson.getString("host"));
				aDevice.setPort(aJson.getString("port"));

				cloudDevices.add(aDevice);
			}
			
			if(currentCallback != null)
			{
				currentCallback.onGetDevice(cloudDevices);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			if(currentCallback != null)
			{
				currentCallback.onGetDeviceFailed();
			}
		}
		
		currentCallback = null;
	}
	
	/**
	 * Parses the same shape as the device list, but with only id and name. Failure is reported
	 * through onGetDeviceFailed, because the callback interface has no company-specific failure.
	 */
	private void onGetCompanyList(String strJSON)
	{
		cloudCompanies.clear();
		try
		{
			JSONObject aJson;
			JSONObject jsonMain = new JSONObject(strJSON);
			JSONArray jsonCompanies = jsonMain.getJSONArray("content");
			
			for(int i = 0; i < jsonCompanies.length(); i++)
			{
				aJson = jsonCompanies.getJSONObject(i);
				
				CloudCompany aCompany = new CloudCompany();
				
				aCompany.setID(aJson.getString("id"));
				aCompany.setName(aJson.getString("name"));

				cloudCompanies.add(aCompany);
			}
			
			if(currentCallback != null)
			{
				currentCallback.onGetCompany(cloudCompanies);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			if(currentCallback != null)
			{
				currentCallback.onGetDeviceFailed();
			}
		}
		
		currentCallback = null;
	}

	
	private void onGetLoginCloudResult(String sResult)
	{
		int count = 0;
		
		if( sResult.indexOf("RELAY_SESSION") != -1 )
		{
			selectedDeviceInfo = new CloudDeviceInfo();

			// parse at most the first five lines of the response
			for(int index = 0; index < sResult.length() && count < 5; count++) {
			    int nextIndex = sResult.indexOf('\n', index);
			    if (nextIndex == -1)
			    	nextIndex = sResult.length();

			    if(nextIndex > sResult.length())
			    	break;
			    
			    String sLine = sResult.substring(index, nextIndex);
			    
			    selectedDeviceInfo.setContent(sLine);
			    
			    // Skips past the newline; when the last line has no newline, index becomes
			    // length+1 and the loop ends.
			    index = nextIndex + 1;
			}
			
			if( selectedDeviceInfo.isDirectlyConnect() )
			{
				getAccount();
			}
			else
			{
				loginNVROverRelay();
			}
		}
		else if( currentCallback != null )
		{
			currentCallback.onGetDetailFailed();
			currentCallback = null;
		}
	}
	
	/**
	 * Finds SSOKEY, then the next VALUE= after it, and keeps the text inside the first pair of
	 * double quotes. For example, SSOKEY ... VALUE="abc123" stores abc123.
	 */
	private void onGetAccountResult(String sResult)
	{
		int idx = 0;
		int idx2 = 0;
		String[] splits = null;
		
		idx = sResult.indexOf("SSOKEY");
		
		if( idx == -1 )
		{
			currentCallback.onGetDetailFailed();
			currentCallback = null;
		}
		else
		{					
			idx2 = sResult.indexOf("VALUE=", idx+6);	
			sResult = sResult.substring(idx2);
			splits = sResult.split("\"");
			
			accountInMD5 = splits[1];
			
			getMAC();
		}		
	}
	
	/**
	 * StringParser combines the MAC reply with the stored account value to recover the user and
	 * password; a null result reports a detail failure.
	 */
	private void onGetMACAddress(String result )
	{
		if( currentCallback != null )
		{
			String[] accInfo = StringParser.getUserAndPWFromMD5(result, accountInMD5);
			
			if( accInfo != null )
			{
				currentCallback.onGetDirectlyAccount(selectedDeviceInfo, accInfo[0], accInfo[1]);
			}
			else
			{
				currentCallback.onGetDetailFailed();
			}
		}
	}
	
	/**
	 * The relay login goes to the device host and port from the cloud reply rather than to the
	 * cloud server, using HttpHost's default http scheme. Cookie capture is on, so
	 * onGetCookieStore stores the session.
	 */
	private void loginNVROverRelay()
	{	
		cmdType = COMMAND_LOGIN_NVR_RELAY;
		currentRequest = new AsynHttpRequest(this);
		
		HttpHost host = new HttpHost(selectedDeviceInfo.getHost(), Integer.parseInt(selectedDeviceInfo.getPort()));
		currentRequest.setCheckCookie();
		
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());		
		String strCmd = "/auth/login?ssotk=" + selectedDeviceInfo.getSsotkp();
		HttpGet cmd = new HttpGet(strCmd);
		
		currentRequest.initWithArgs(host, credentials, cmd,  null);
		currentRequest.start();
	}
	
	/**
	 * Classifies the relay reply by substring, in this order: a reply containing "ID=" is success
	 * and is passed on whole; connection-limit and another-admin texts get their own callbacks;
	 * anything else is a generic detail failure.
	 */
	private void onLoginOverRelay(String result)
	{
		if( currentCallback != null )
		{
			if( result.indexOf("ID=") != -1 )
			{
				currentCallback.onGetLoginInfo(selectedDeviceInfo, result);
			}
			else if( result.indexOf("connecting full") != -1 || result.indexOf("Limit Reached") != -1 )
			{
				currentCallback.onGetConnectionFullMsg();
			}
			else if( result.indexOf("another admin") != -1)
			{
				currentCallback.onGetAnotherAdmin();
			}			
			else
			{
				currentCallback.onGetDetailFailed();
			}
			
			currentCallback = null;
		}
	}


	/**
	 * Stores the session cookies under siteIndex in the global settings, where later requests for
	 * this bookmark can find them.
	 */
	@Override
	public void onGetCookieStore(CookieStore cookie) {
		GlobalSetting.getInstance().setCookieStore(siteIndex, cookie);
	}
	
	public void setSite(int siteIndex, BookmarkData data)
	{
		this.siteIndex = siteIndex;
		site = data;
	}
	
	public static void setURL(int iType)
	{
		switch(iType)
		{
		case 4:
			sCloudURL = "connect.vendor-a.example";
			break;
		case 3:
			sCloudURL = "ows.vendor-b.example";
			break;
		default:
			return;
		}
		sDeviceRegURL = "https://"+sCloudURL+"/register";
		sDeviceForgotPwURL = "https://"+sCloudURL+"/forgotPassword";
	}
	
	/**
	 * Returns an empty string for any type other than 4 or 3.
	 */
	public static String getStunServiceURL(int iType)
	{
		if(4 == iType){
			return "stun.vendor-a.example";
		}else if(3 == iType){
			return "stun.vendor-c.example";
		}else{
			return "";
		}
	}
}
