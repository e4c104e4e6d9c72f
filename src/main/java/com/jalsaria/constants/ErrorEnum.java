package com.jalsaria.constants;

/**
 * Error codes. Each ordinal is also the index of its message in ErrorDefine (slot 0 is empty),
 * so the order here decides which Text_err_msg_N string is shown:
 * 1 unknown, 2 HTTP protocol error, 3 I/O error, 4 bad login page, 5 connections full,
 * 6 another administrator online, 7 authentication failed, 8 brand check failed,
 * 9 wrong device (HTTP 404), 10 unsupported, 11 request not successful, 12 no playback data.
 */
public enum ErrorEnum {
	ERROR_NONE,
	ERROR_UNKNOW,
	ERROR_HTTP_EXCEPTION,
	ERROR_HTTP_IOEXCEPTION,
	ERROR_PARSINGLOGIN,
	ERROR_CONNFULL,
	ERROR_ADMINONLINE,
	ERROR_AUTH,
	ERROR_BRANDID,
	ERROR_WRONGDEVICE,
	ERROR_UNSUPPORT,
	ERROR_NON_SUCCESS,
	ERROR_NO_PB_DATA
}
