/*
 * On its own thread, sends GET /info.get?DeviceInfo to a bookmark's address and port. It reports
 * the host the request finally reached through onSuccessFindIP, or an ErrorEnum code through
 * onFailedFindIP. init must run before start(). It sets a 20000 ms connect timeout and no socket
 * timeout. The BasicHttpContext passed to execute lets run() read the final target host after the
 * client has followed redirects.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IDDNSLookupCallback;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class DDNSLookupRequest extends Thread {

    private static final String GETINFO_CMD = "/info.get?DeviceInfo";
    private DefaultHttpClient client;
    private HttpHost host;
    private HttpGet getCmd;
    private IDDNSLookupCallback callback;
    
    public void init(BookmarkData bmData, IDDNSLookupCallback cb){
    	callback = cb;
		host = new HttpHost(bmData.getAddress(), bmData.getPort());
		getCmd = new HttpGet(GETINFO_CMD);
    	
    	HttpParams httpParameters = new BasicHttpParams();
	    int timeoutConnection = 20000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    client = new DefaultHttpClient(httpParameters);
    }
    
    @Override
    public void run() {

    	super.run();
    	HttpContext context = new BasicHttpContext();
    	HttpResponse response = null;
    	// ret stays ERROR_NONE only while every step succeeds; any other value means failure.
    	int ret = ErrorEnum.ERROR_NONE.ordinal();
    	try {
			response = client.execute(host, getCmd, context);		

		} catch (ClientProtocolException e) {
			DebugMessage.getInstance().debug("Http Command Failed(ClientProtocolException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			ret = ErrorEnum.ERROR_HTTP_EXCEPTION.ordinal();
			
		} catch (IOException e) {
			DebugMessage.getInstance().debug("Http Command Failed(IOException):" + getCmd, DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			ret = ErrorEnum.ERROR_HTTP_IOEXCEPTION.ordinal();
		}
    	
		// Transport failures are reported at once, as ERROR_HTTP_EXCEPTION for a protocol error or
		// ERROR_HTTP_IOEXCEPTION for an I/O error, after the connections are shut down.
		if(ret != ErrorEnum.ERROR_NONE.ordinal()){
			client.getConnectionManager().shutdown();
			callback.onFailedFindIP(ret);
    		return;
    	}
		
		try {
			String sRet = EntityUtils.toString(response.getEntity());
			// Only 200 succeeds. 404 becomes ERROR_WRONGDEVICE and any other status becomes
			// ERROR_UNKNOW.
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				// The host actually reached after redirects
            	HttpHost target = (HttpHost) context.getAttribute(
            			ExecutionContext.HTTP_TARGET_HOST);
            	// Replacing host makes the success callback report the final target rather than
            	// the bookmark's address.
            	host = target;
            	break;
            	
            case HttpStatus.SC_NOT_FOUND:
            	ret = ErrorEnum.ERROR_WRONGDEVICE.ordinal();
            	break;
			default:
            	ret = ErrorEnum.ERROR_UNKNOW.ordinal();
			}

            DebugMessage.getInstance().debug(sRet, DebugMessage.DEBUG_HTTP_CMD);       
            
		} catch (ParseException e) {
			e.printStackTrace();
			ret = ErrorEnum.ERROR_UNKNOW.ordinal();
			
		} catch (IOException e) {
			e.printStackTrace();
			ret = ErrorEnum.ERROR_UNKNOW.ordinal();
		}
        
        if(ret == ErrorEnum.ERROR_NONE.ordinal()){
    		callback.onSuccessFindIP(host.getHostName(), host.getPort());
    	}else{
    		callback.onFailedFindIP(ret);
    	}						

		client.getConnectionManager().shutdown();
    }

}
