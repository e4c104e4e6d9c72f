/*
 * Names hardware model IDs as hex codes and answers two capability checks by matching a model ID
 * against fixed lists of these constants.
 */
package com.jalsaria.constants;

public class ModelID {
	public static final int ISERIES = 0x10;
	public static final int TSERIES = 0x40;
	public static final int DG600 = 0x60;
	public static final int DG600T = 0x61;
	public static final int DG600U = 0x64;
	public static final int DG600G2 = 0x68;
	public static final int DG600G2U = 0x6b;
	public static final int DG600G2T = 0x69;
	public static final int DG700 = 0x70;
	public static final int DG700L = 0x6f;
	public static final int DG700N2 = 0x72;
	public static final int DG800 = 0x78;
	public static final int DG800G2 = 0x79;
	public static final int DG900 = 0x90;
	public static final int DG900G2 = 0x92;
	public static final int DG900H2 = 0xA2;
	public static final int DG980 = 0x98;
	public static final int L88G2 = 0x80;
	public static final int VSS = 0x71;
	
	/**
	 * Only DG600, DG600T and DG600U lack a sub stream; any other value, including an unknown ID,
	 * returns true.
	 */
	public static boolean checkIfSupportSubStream(int modelID) {
		if(modelID == ModelID.DG600
				|| modelID == ModelID.DG600T
				|| modelID == ModelID.DG600U){
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * Works as a deny list: the ten listed models return false, while everything else, such as
	 * DG600G2 at 0x68 or an unknown ID, returns true.
	 */
	public static boolean checkIfSupportDualStream(int modelID) {
		if(modelID == ModelID.DG700 
				|| modelID == ModelID.DG700L 
				|| modelID == ModelID.DG700N2 
				|| modelID == ModelID.DG900 
				|| modelID == ModelID.DG980
				|| modelID == ModelID.DG900G2 
				|| modelID == ModelID.DG900H2 
				|| modelID == ModelID.ISERIES 
				|| modelID == ModelID.TSERIES 
				|| modelID == ModelID.VSS ){
			return false;
		}else {
			return true;
		}
	}
}
