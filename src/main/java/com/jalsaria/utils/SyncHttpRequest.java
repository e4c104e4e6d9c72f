/*
 * Runs one blocking HTTP GET with Apache HttpClient and maps the outcome to an ErrorEnum ordinal.
 * initWithArgs must run first: it builds the client, sets optional cookies and credentials, and
 * keeps the host and request. startRequest then executes it, stores the body of a 200 response for
 * getResponseString, and shuts the client's connection manager down, so each request needs a fresh
 * initWithArgs.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.system.DebugMessage;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SyncHttpRequest {
	private DefaultHttpClient client;
	private HttpGet getCmd;
	private HttpHost host;
	private String retString;
	
	public void initWithArgs(HttpHost host, UsernamePasswordCredentials credentials, HttpGet getCmd, CookieStore cookies) {	  
	    client = new DefaultHttpClient();
	    
	    if (cookies != null)
	        client.setCookieStore(cookies);
	    
	    this.host = host;
	    this.getCmd = getCmd;
	    
	    if (credentials != null)
	        client.getCredentialsProvider().setCredentials(new AuthScope(host.getHostName(), host.getPort()), credentials);
	}
	
	/**
	 * Null before any 200 response; a failed request leaves the previous body in place.
	 */
	public String getResponseString() {
	    return retString;
	}
	
	public int startRequest() {
		// Starts as no-error and is overwritten at the first failure, so later steps run only
		// while it still holds no-error.
		int retError = ErrorEnum.ERROR_NONE.ordinal();	
		HttpResponse response = null;	    
	    try {
	        response = client.execute(host, getCmd);
	    } catch (ClientProtocolException e) {
	    	DebugMessage.getInstance().debug("Http Command Failed(ClientProtocolException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);
	    	e.printStackTrace();
	    	retError = ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal();
	    } catch (IOException e) {
	    	DebugMessage.getInstance().debug("Http Command Failed(IOException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);	    	
	    	e.printStackTrace();
	    	retError = ErrorEnum.ERROR_HTTP_IOEXCEPTION.ordinal();
	    }
	    
	    // response is non-null here only because execute returned normally.
	    if (retError == ErrorEnum.ERROR_NONE.ordinal() ){
	    	try {				
				int statusCode = response.getStatusLine().getStatusCode();
		        // 401 maps to ERROR_AUTH, 404 to ERROR_WRONGDEVICE and every other non-200 code to
		        // ERROR_UNKNOW; only 200 reads the body.
		        switch (statusCode) {
		            case HttpStatus.SC_OK:
		                retString = EntityUtils.toString(response.getEntity());
		                DebugMessage.getInstance().debug(retString, DebugMessage.DEBUG_HTTP_CMD);		              
		                break;
		            case HttpStatus.SC_UNAUTHORIZED:
		            	retError = ErrorEnum.ERROR_AUTH.ordinal();
		                break;
		            case HttpStatus.SC_NOT_FOUND:
		            	retError = ErrorEnum.ERROR_WRONGDEVICE.ordinal();
		            	break;
		            default:
		            	retError = ErrorEnum.ERROR_UNKNOW.ordinal();
		                break;
		        }
			} catch (ParseException e) {
				e.printStackTrace();
				retError = ErrorEnum.ERROR_UNKNOW.ordinal();
			} catch (IOException e) {
				e.printStackTrace();
				retError = ErrorEnum.ERROR_UNKNOW.ordinal();
			}
	    }
		
	    // Runs on every path, failures included, and leaves this client unusable afterward.
	    client.getConnectionManager().shutdown();
		
		return retError;
	}
}
