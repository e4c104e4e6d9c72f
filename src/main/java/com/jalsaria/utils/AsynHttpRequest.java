/*
 * Runs one HTTP request on its own thread and reports the outcome to an IHttpRequestCallback. The
 * caller constructs it with a callback, may set the cookie and reseller flags, then calls
 * initWithArgs and start(). initWithArgs builds the client with timeouts, credentials, user agent
 * and an optional cookie store. run() executes the request, turns the status code into onSuccess,
 * onFailed or needToGetCompany, and then shuts the connection manager down. cancelCallback stops
 * result delivery, and stopRequest shuts the connections down from outside.
 */
package com.jalsaria.utils;

import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class AsynHttpRequest extends Thread {
	private DefaultHttpClient client;
	/**
	 * Passed back in every callback so one callback can tell requests apart; the two shorter
	 * overloads set it to HTTP_NO_NEED_TO_MARK.
	 */
	private int cmdType;
	private HttpHost host;
	private HttpRequest sendCmd;
	private Boolean bCheckCookie = false;
	private Boolean bResellerCheck = false;
	private IHttpRequestCallback callback;

	public AsynHttpRequest(IHttpRequestCallback cb) {
		callback = cb;
	}

	public void setCheckCookie() {
		bCheckCookie = true;
	}

	public void setResellerCheck() {
		bResellerCheck = true;
	}

	/**
	 * Delegates with no cookie store, so the new client keeps its own empty store.
	 */
	public void initWithArgs(HttpHost host,
			UsernamePasswordCredentials credentials, HttpRequest cmd) {

		initWithArgs(host, credentials, cmd, IHttpRequestCallback.HTTP_NO_NEED_TO_MARK, null);
	}

	public void initWithArgs(HttpHost host,
			UsernamePasswordCredentials credentials, HttpRequest cmd,
			CookieStore cs) {

		initWithArgs(host, credentials, cmd, IHttpRequestCallback.HTTP_NO_NEED_TO_MARK, cs);

	}

	/**
	 * Must run before start() or stopRequest(), because client is null until here. Each call
	 * builds a fresh client with 20000 ms connect and socket-read timeouts.
	 */
	public void initWithArgs(HttpHost host,
			UsernamePasswordCredentials credentials, HttpRequest cmd,
			int type, CookieStore cs) {

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		client = new DefaultHttpClient(httpParameters);

		if (cs != null) {
			client.setCookieStore(cs);
		}

		this.host = host;
		sendCmd = cmd;
		// The credentials are offered only for the exact host name and port of this request's
		// target.
		client.getCredentialsProvider().setCredentials(
				new AuthScope(host.getHostName(), host.getPort()), credentials);

		client.getParams()
				.setParameter(
						HttpProtocolParams.USER_AGENT,
						"Mozilla/5.0 (compatitle; MSIE 10.0; Windows NT 6.1; Trident/6.0; MAAU)");

		cmdType = type;
	}

	@Override
	public void run() {

		super.run();
		boolean isSuccess = true;
		HttpResponse response = null;
		try {

			// Any exception here, including a timeout, is reported as ERROR_UNKNOW through
			// onFailed.
			response = client.execute(host, sendCmd);

		} catch (Exception e) {
			DebugMessage.getInstance().debug(
					"Http Command Failed:" + sendCmd,
					DebugMessage.DEBUG_HTTP_CMD);
			e.printStackTrace();
			isSuccess = false;
		}
		// Taken once, so a cancelCallback from another thread from here on cannot null it mid-delivery.
		IHttpRequestCallback callback = this.callback;

		if (!isSuccess) {

			if (callback != null) {
				callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOW.ordinal());
			}

		} else {
			if (callback != null) {
				CookieStore cookieStore = client.getCookieStore();

				// The cookie store is reported only when setCheckCookie was called and the store
				// is non-empty, and always before the status callback.
				if (cookieStore.getCookies().size() > 0) {
					if (bCheckCookie) {
						callback.onGetCookieStore(cookieStore);
					}
				}

				try {
					// The body is read before the switch, so a failure while reading it falls into
					// the catch below and becomes ERROR_UNKNOW.
					String sRet = EntityUtils.toString(response.getEntity());
					// 401 maps to ERROR_AUTH, 404 to ERROR_WRONGDEVICE and 200 to onSuccess with
					// the body; every other status gives ERROR_UNKNOW, except the 403 case below.
					switch (response.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_UNAUTHORIZED:

						callback.onFailed(cmdType, ErrorEnum.ERROR_AUTH
								.ordinal());
						break;
					case HttpStatus.SC_NOT_FOUND:

						callback.onFailed(cmdType,
								ErrorEnum.ERROR_WRONGDEVICE.ordinal());
						break;

					case HttpStatus.SC_OK:

						callback.onSuccess(cmdType, sRet);
						break;

					case HttpStatus.SC_FORBIDDEN:

						// Only a 403 with setResellerCheck set calls needToGetCompany instead of
						// onFailed.
						if (bResellerCheck) {
							callback.needToGetCompany();
						} else {
							callback.onFailed(cmdType,
									ErrorEnum.ERROR_UNKNOW.ordinal());
						}

						break;

					default:

						callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOW
								.ordinal());
						break;
					}

					DebugMessage.getInstance().debug(sRet,
							DebugMessage.DEBUG_HTTP_CMD);
				} catch (Exception e) {
					e.printStackTrace();
					callback.onFailed(cmdType, ErrorEnum.ERROR_UNKNOW.ordinal());
				}
			}

		}
		// Releases the client's connections, whatever the outcome.
		client.getConnectionManager().shutdown();

	}

	/**
	 * Shuts the same connection manager that run() uses; it needs initWithArgs to have been called
	 * first.
	 */
	public void stopRequest() {
		client.getConnectionManager().shutdown();
	}

	/**
	 * Cleared before the response arrives, run() delivers no result.
	 */
	public void cancelCallback() {
		callback = null;
	}

}
