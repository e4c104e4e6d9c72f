/*
 * Decides whether a brand ID is valid for an OEM type: checkIfFitBrandID switches on the OEM type
 * and delegates to one private equality check per brand family, each returning true only when the
 * ID equals one of that family's constants.
 */
package com.jalsaria.constants;

public class BrandID {

	public static final int ELMO_1 = 10;	
	public static final int ELMO_2 = 234;	
	public static final int ELMO_3 = 200;	
	public static final int PCO_1 = 15;	
	public static final int PCO_2 = 205;	
	public static final int GE = 14;
	public static final int DLINK = 22;
	public static final int AVE = 3;
	public static final int AVERTX = 21;
	public static final int PCO_3 = 207;
	
	public static boolean checkIfFitBrandID(int oemType, int brandID){		
		// Unknown OEM types accept any brand.
		switch (oemType) {
		case 2:
			return checkIfAVE(brandID);
		case 3:
		case 4:
			// OEM types 3 and 4 both fall through to the PCO check, which also admits AVERTX, so
			// brand 21 passes for either.
			return checkIfPCO(brandID);
		case 1:
			return checkIfELMO(brandID);
		case 5:
			return checkIfDLink(brandID);
		default:
			break;
		}
		
		return true;
	}

	private static boolean checkIfPCO(int brandID){
		if(brandID == PCO_1
				|| brandID == PCO_2
				|| brandID == PCO_3
				|| brandID == AVERTX)
			return true;
		
		return false;
	}
	
	private static boolean checkIfAVE(int brandID){
		if(brandID == AVE)
			return true;
		
		return false;
	}
	
	private static boolean checkIfELMO(int brandID){
		if(brandID == ELMO_1
				|| brandID == ELMO_2
				|| brandID == ELMO_3 )
			return true;
		
		return false;
	}
	
	private static boolean checkIfDLink(int brandID){
		if(brandID == DLINK )
			return true;
		
		return false;
	}
	
}
