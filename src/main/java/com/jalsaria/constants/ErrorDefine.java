/*
 * Holds localized error messages in a singleton created on first getInstance call: initMsgs must
 * run with an Activity before getErrorMsg, filling a 15-slot array from string resources, and
 * getErrorMsg then indexes that array directly by error code.
 */
package com.jalsaria.constants;

import android.app.Activity;

import com.jalsaria.droidguard.R;

public class ErrorDefine {

	/**
	 * Passing this code to getErrorMsg returns the message stored at slot 12.
	 */
	private static final int GET_PBTIME_FAIL = 12;
	private static ErrorDefine instance = null;
	private String errMsgs[] = new String[15];
	
	public static ErrorDefine getInstance()
	{
		if(instance == null)
		{
			instance = new ErrorDefine();
		}
		
		return instance;
	}
	
	public void initMsgs(Activity activity)
	{
		// Slot 0 holds an empty string, so error codes 1 to 14 map straight to array indices.
		errMsgs[0] = "";
		errMsgs[1] = activity.getResources().getString(R.string.Text_err_msg_1);
		errMsgs[2] = activity.getResources().getString(R.string.Text_err_msg_2);
		errMsgs[3] = activity.getResources().getString(R.string.Text_err_msg_3);
		errMsgs[4] = activity.getResources().getString(R.string.Text_err_msg_4);
		errMsgs[5] = activity.getResources().getString(R.string.Text_err_msg_5);
		errMsgs[6] = activity.getResources().getString(R.string.Text_err_msg_6);
		errMsgs[7] = activity.getResources().getString(R.string.Text_err_msg_7);
		errMsgs[8] = activity.getResources().getString(R.string.Text_err_msg_8);
		errMsgs[9] = activity.getResources().getString(R.string.Text_err_msg_9);
		errMsgs[10] = activity.getResources().getString(R.string.Text_err_msg_10);
		errMsgs[11] = activity.getResources().getString(R.string.Text_err_msg_11);
		errMsgs[12] = activity.getResources().getString(R.string.Text_err_msg_12);
		errMsgs[13] = activity.getResources().getString(R.string.Text_err_msg_13);
		errMsgs[14] = activity.getResources().getString(R.string.Text_err_msg_14);
	}
	
    public String getErrorMsg(int errIndex)
    {
    	// Any slot returns null before initMsgs runs, and an index outside 0 to 14 throws
    	// ArrayIndexOutOfBoundsException.
    	return errMsgs[errIndex];
    }
	    
    public static int getPbtimeFail() {
        return GET_PBTIME_FAIL;
    }
	

}
