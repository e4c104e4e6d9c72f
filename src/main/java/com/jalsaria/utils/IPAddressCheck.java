/*
 * Checks that a string is a dotted IPv4 address of four decimal parts, each from 0 to 255.
 */
package com.jalsaria.utils;

public class IPAddressCheck {

	public static boolean isIPAddress(String address) {
		// split by "."
		String[] tokens = address.split("\\.");
		String string = "";
		if (tokens.length == 4) {
			for (int i = 0; i < tokens.length; ++i) {
				string = tokens[i];
				// check if token is digit
				if (!string.matches("[0-9]{0,3}"))
					return false;
				// The pattern lets an empty part through, as in "1..2.3", but valueOf then throws
				// and the catch returns false.
				try {
					int iToken = Integer.valueOf(string);
					if (iToken > 255 || iToken < 0)
						return false;
				} 
				catch (Exception e) {
					return false;
				}
			}
		} 
		else {
			return false;
		}
		return true;
	}
}
