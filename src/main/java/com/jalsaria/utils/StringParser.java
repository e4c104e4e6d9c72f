/*
 * Pulls values out of text written as label=[value]. ParseString finds the label plus an opening
 * marker and returns the text up to the next closing marker, and its overloads add a search
 * offset, default markers or a required-value check. ParseStringArray splits separator-terminated
 * fields into a caller's int or String array, and SeperateCounter counts separators.
 * getUserAndPWFromMD5 XORs Base64-decoded bytes with a MAC address and splits the result into
 * lines.
 */
package com.jalsaria.utils;

import android.util.Base64;

import com.jalsaria.system.DebugMessage;

public class StringParser {
	
	/**
	 * Returns "" when any argument is null or either marker is missing; e.g. source "ch=[3]" with
	 * label "ch", "=[" and "]" finds position 0, starts at 0+2+2=4, ends at 5, giving "3".
	 */
	public static String ParseString(String pszSource, String pszLabel, String pszFirst, String pszLast)	{
		if(pszSource == null || pszLabel == null || pszFirst == null || pszLast == null)
			return "";
		int nStartIndex =0;
		String szResult = "";

		int nPosition = pszSource.indexOf(pszLabel + pszFirst);
		if(nPosition!=-1) {
			nStartIndex = nPosition + pszLabel.length() + pszFirst.length();
			int nEndIndex			= pszSource.indexOf( pszLast, nStartIndex);

			if(nEndIndex != -1)
				szResult = pszSource.substring( nStartIndex, nEndIndex );
		}

		return szResult;
	}
	
	/**
	 * The label is searched from nSearchStartIndex on, so a caller can step past an earlier match;
	 * the closing marker is then searched from the value's start.
	 */
	public static String ParseString(String pszSource, String pszLabel, String pszFirst, String pszLast, int nSearchStartIndex)	{
		if(pszSource == null || pszLabel == null || pszFirst == null || pszLast == null)
			return "";
		int nStartIndex =0;
		String szResult = "";

		int nPosition = pszSource.indexOf(pszLabel + pszFirst, nSearchStartIndex);
		if(nPosition!=-1) {
			nStartIndex = nPosition + pszLabel.length() + pszFirst.length();
			int nEndIndex			= pszSource.indexOf( pszLast, nStartIndex);

			if(nEndIndex != -1)
				szResult = pszSource.substring( nStartIndex, nEndIndex );
		}

		return szResult;
	}
	
	/**
	 * An empty value such as "ch=[]" and a missing label both give "", so callers can't tell them
	 * apart.
	 */
	public static String ParseString(String pszSource, String pszLabel) {
		if(pszSource == null || pszLabel == null)
			return "";
		return ParseString(pszSource, pszLabel, "=[", "]");
	}
	
	/**
	 * Throws when isNecessary is set and no value can be read; otherwise gives "" in those cases.
	 */
	public static String ParseString(String pszSource, String pszLabel, boolean isNecessary) throws Exception {
		String pszValue = "";
		if ( pszSource == null || pszLabel == null ){
			if ( isNecessary )
				throw new Exception( "Error happens while parsing target (" + pszLabel + ")" );
			return pszValue;
		}
		pszValue = ParseString( pszSource, pszLabel );

		if ( pszValue == "" )
			if ( isNecessary )
				throw new Exception( "Error happens while parsing target (" + pszLabel + ")" );
		return pszValue;
	}
	
	/**
	 * Fills pValues from index 0 with up to nCopyCount integers, each read from text that ends in
	 * pszSeparater; e.g. "1,2,3" with "," and count 3 sets only 1 and 2, since the last field has
	 * no separator after it, and unset slots keep their old values.
	 */
	public static void ParseStringArray(String pszSource, String pszSeparater, int nCopyCount, final int[] pValues)	{
		if ( pszSource == "" )
			return;
		int nStartIndex=0, nEndIndex=0;
		for(int i=0; i<nCopyCount; i++) {			
			nEndIndex = pszSource.indexOf(pszSeparater, nStartIndex );
			if(nEndIndex!=-1) {
				// Integer.parseInt throws NumberFormatException on a non-numeric field, which
				// leaves earlier slots already written.
				pValues[i] = Integer.parseInt(pszSource.substring(nStartIndex, nEndIndex).trim());
				if(i+1 >= nCopyCount)
					break;
				// Advances one character past the match, which skips the whole separator only when
				// it is one character long.
				nStartIndex = nEndIndex+1;
			} else
				break;
		}
	}
	
	
	/**
	 * Same walk as the int version, but stores each trimmed field as a String.
	 */
	public static void ParseStringArray(String pszSource, String pszSeparater, int nCopyCount, final String[] pValues)	{
		if ( pszSource == "" )
			return;
		int nStartIndex=0, nEndIndex=0;
		for(int i=0; i<nCopyCount; i++) {			
			nEndIndex = pszSource.indexOf(pszSeparater, nStartIndex );
			if(nEndIndex!=-1) {
				pValues[i] = pszSource.substring(nStartIndex, nEndIndex).trim();
				if(i+1 >= nCopyCount)
					break;
				nStartIndex = nEndIndex+1;
			} else
				break;
		}
	}
	
	// Counts the occurrences of the separator in the source string
	public static int SeperateCounter(String pszSource, String pszSeparater) {
		int nSeperation = 0, nStartIndex = 0;

		while(true){
			int nEndIndex = pszSource.indexOf(pszSeparater, nStartIndex );

			if(nEndIndex==-1)
				break;

			nSeperation = nSeperation + 1;

			// Stops when the match is the last character; e.g. "a,b," counts matches at 1 and 3,
			// then stops at 3+1>=4, giving 2.
			if( nEndIndex + 1 >= pszSource.length())
				break;

			nStartIndex = nEndIndex + 1;
		}

		return nSeperation;
	}
	
	/**
	 * Decodes encodedString from Base64, XORs each byte with MAC byte i mod 6, and splits the
	 * result on newlines.
	 */
	public static String[] getUserAndPWFromMD5(String macString, String encodedString) {
		String accountInfo = "";
		StringBuffer accountInfobuffer = new StringBuffer();
		byte [] defaultInfo = Base64.decode(encodedString.getBytes(), Base64.DEFAULT);
		byte[] mac = new byte[6];
		for (int i=0;i<mac.length;i++){
			// Reads two hex digits at offsets 5, 8, 11 and so on; e.g. i=2 reads characters 11 and
			// 12, so a shorter macString throws StringIndexOutOfBoundsException.
			String subMACstring = macString.substring(5+i*3, 7+i*3);
			mac[i] = (byte) Integer.parseInt(subMACstring, 16);
		}
		for (int i=0; i<defaultInfo.length;i++) {
			byte temp = (byte) (defaultInfo[i]^mac[i%6]);;
			// A negative byte is sign-extended by the char cast, so e.g. 0x80 becomes char 0xFF80,
			// not 0x80.
			accountInfobuffer.append((char)temp);
		}
		accountInfo = accountInfobuffer.toString();
		String[] accountInfoArray = null;
		try {
			accountInfoArray = accountInfo.split("\n");
		}
		catch(NullPointerException e) {
			DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
		}
		return accountInfoArray;
	}
}
