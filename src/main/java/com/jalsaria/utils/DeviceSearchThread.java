/*
 * Runs a native device search on its own thread, collects the devices it is told about, and gives
 * the list to a listener once startSearch returns. Each reply is a comma-separated record passed
 * to onGetDeviceResponse, which checks the IP, port and MAC fields, drops records whose IP is
 * already stored and drops records whose project field names a listed non-camera type. Records
 * that pass are copied field by field into a OneDevice. cancelSearch stops the native search and
 * keeps the result from being delivered; after the search has finished it does nothing. The static
 * validators can also be used on their own.
 */
package com.jalsaria.utils;

import java.util.ArrayList;

public class DeviceSearchThread extends Thread {
	public interface IDeviceSearchListener {
		public void onGetResult(ArrayList<OneDevice> result);
	}			

	/**
	 * Every field keeps the raw text from the record; the port is checked but not converted.
	 */
	public class OneDevice {
		public String model;
		public String proj;
		public String name;
		public String ip;
		public String port;
		public String netmask;
		public String gateway;
		public String dns;
		public String mac;
		public String dev;
		public String note;
	}
	
	/**
	 * Positions of fields in a reply record; fields 0 and 1 are not read, and a record needs at
	 * least 13 fields to reach INDEX_NOTE.
	 */
	private static final int INDEX_IP = 5;
	private static final int INDEX_PORT = 6;	
	private static final int INDEX_MAC = 10;
	
	private static final int INDEX_MODEL = 2;
	private static final int INDEX_PROJ = 3;
	private static final int INDEX_NAME = 4;
	
	private static final int INDEX_NETMASK = 7;
	private static final int INDEX_GATEWAY = 8;
	private static final int INDEX_DNS = 9;
	
	private static final int INDEX_DEV = 11;
	private static final int INDEX_NOTE = 12;
	
	/**
	 * The listener receives this same list, not a copy.
	 */
	protected ArrayList<OneDevice> searchedDevices = new ArrayList<OneDevice>();

	private IDeviceSearchListener listener = null;
	private boolean bFinishSearch = false;
	private boolean bCancel = false;
	
	public void setDeviceSearchListener(IDeviceSearchListener searchListener) {
		listener = searchListener;
	}
	
	@Override
	public void run() {
		super.run();
		startSearch();
		bFinishSearch = true;
		// A cancelled search never reaches the listener, even though startSearch has returned.
		if (listener != null && !bCancel)
			listener.onGetResult(searchedDevices);
	}
			
	/**
	 * Cancel current search thread	
	 */
	public void cancelSearch() {
		if (!bFinishSearch) {
			bCancel = true;
			stopSearch();
		}
	}
	
	public void onGetDeviceResponse(String response) {
		// The limit of -1 keeps trailing empty fields, so a record whose last field is empty still
		// has 13 entries and passes the length check.
		String[] recvDatas = response.split(",", -1);
		if (!checkDataValid(recvDatas)) {
			System.out.println("not valid");
			return;
		}
		
		// Matching is on the exact IP text, so the first reply from an address is the one kept.
		if (checkIfDuplicate(recvDatas[INDEX_IP]))
			return;
		
		if (!checkIfIPCam(recvDatas[INDEX_PROJ]))
			return;
		
		OneDevice aDevice = new OneDevice();
		aDevice.model = recvDatas[INDEX_MODEL];
		aDevice.proj = recvDatas[INDEX_PROJ];
		aDevice.name = recvDatas[INDEX_NAME];
		aDevice.ip = recvDatas[INDEX_IP];
		aDevice.port = recvDatas[INDEX_PORT];
		aDevice.netmask = recvDatas[INDEX_NETMASK];
		aDevice.gateway = recvDatas[INDEX_GATEWAY];
		aDevice.dns = recvDatas[INDEX_DNS];
		aDevice.mac = recvDatas[INDEX_MAC];
		aDevice.dev = recvDatas[INDEX_DEV];
		aDevice.note = recvDatas[INDEX_NOTE];
		
		searchedDevices.add(aDevice);
	}
	
	private boolean checkIfDuplicate(String ip) {
		int size = searchedDevices.size();
		for (int i = 0; i < size; i++) {
			OneDevice gotDevice = searchedDevices.get(i);
			if (ip.compareTo(gotDevice.ip) == 0)
				return true;
		}
		return false;
	}
	
	private boolean checkIfIPCam(String proj) {
		// Exact, case-sensitive matches, so a project named "dvr" would still count as a camera.
		if (proj.compareTo("Server") == 0 || proj.compareTo("NAS") == 0 ||
				proj.compareTo("JalsaRiaNas") == 0 || 
				proj.compareTo("unknown") == 0 || 
				proj.compareTo("VSS") == 0 || proj.compareTo("VDS") == 0 ||
				proj.compareTo("DVR") == 0|| proj.compareTo("NVR") == 0 || proj.compareTo("WindowsNVR") == 0)
			return false;
		return true;
	}
	
	private boolean checkDataValid(String[] oneDevice) {				
		// A record with 12 or fewer fields lacks INDEX_NOTE and is rejected.
		if (oneDevice.length <= INDEX_NOTE)
			return false;
		
		if (!checkIfValidIP(oneDevice[INDEX_IP]))
			return false;
		
		if (!checkIfValidPort(oneDevice[INDEX_PORT]))
			return false;
		
		if (!checkIfValidMAC(oneDevice[INDEX_MAC]))
			return false;
		
		return true;
	}
		
	/**
	 * Needs six colon-separated groups of exactly two hex digits: "00:1a:2B:3c:4d:5e" passes,
	 * while "0:1a:2b:3c:4d:5e" fails on the length of its first group.
	 */
	public static boolean checkIfValidMAC(String sValue) {
	    String[] macArray = sValue.split(":");
	    if (macArray.length == 6) {
	        for (String val : macArray) {
	            if (val.length() != 2) {
	                return false;
	            }
	            try {
	                Integer.parseInt(val, 16);
	            } 
	            catch (Exception e) {
	                return false;
	            }
	        }
	        return true;
	    }
	    return false;
	}

	/**
	 * Accepts 1 to 65535; text that is not a number fails the parse and returns false.
	 */
	public static boolean checkIfValidPort(String sValue) {
		try {
			int port = Integer.parseInt(sValue);
			if (port > 65535 || port < 1)
				return false;
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static boolean checkIfValidIP(String sValue) {
		String[] ipArray = sValue.split("\\.");
		if (ipArray.length == 4) {
			for (int i = 0; i < ipArray.length; i++) {
				try {
					int ip = Integer.parseInt(ipArray[i]);
					if (ip > 255 || ip < 0)
						return false;
				}
				catch (Exception e) {
					return false;
				}
			}
			return true;		
		}
		return false;
	}
	
	private native void startSearch();
	private native void stopSearch();
	public native void setSetting(String sParams);
}
