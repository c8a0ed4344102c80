package com.telsarix.v3mobileplus.interfaces.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnectionMgr {

	private HttpURLConnection	mConnection = null;
	private InputStream			mInputStream = null;
	private URL					mUrl = null;
	
	// V3 Server Requestor -- HTTP Option 
	static final String HTTP_COOKIE = "ANDROID=DQAAA...BLAHBLAHBLAHYOURTOKENHERE"; // must be replaced with "YOUR TOKEN".
	static final String HTTP_AUTH_TOKEN = "DQAAA...BLAHBLAHBLAHYOURTOKENHERE";	// must be replaced with "YOUR TOKEN".
	static final String HTTP_REQ_PROPERTY_FIELD = "User-agent";
	static final String HTTP_REQ_PROPERTY_VALUE = "TelsaRixPlusDownloadManager";
	static final String HTTP_REQ_PROPERTY_COOKIE = "Cookie";
	static final String HTTP_REQ_METHOD = "GET";
	
	/**
	 * Connects the connection prepared by setUrlAndConnection and returns its body stream only for
	 * a 2xx status. Any other status, or any exception, disconnects and returns null. That includes
	 * a null connection when setup never ran.
	 */
	public InputStream getInputStreamFromInternet() {
		
		if(mInputStream != null) {			
			mInputStream = null;
		}
		
		try {
			
			mConnection.connect();
			
			int responseCode = mConnection.getResponseCode();
				
			if(responseCode >= 200 && responseCode < 300) {
				mInputStream = mConnection.getInputStream();
			} else {
				mConnection.disconnect();
				return null;
			}
			
		} catch (Exception e) {
			if(mConnection != null) {
				mConnection.disconnect();
			}
			return null;
		}
		return mInputStream;		
		
	}

	/**
	 * Must run before getInputStreamFromInternet, and nothing is sent yet. Returns 0 on success,
	 * or -1 on a malformed URL or any other failure. The same millisecond value bounds both
	 * connect and read.
	 */
	public int setUrlAndConnection(String strUrl, int timeout) 
	{
		int rtnV = -1;
		try {			
			mUrl = null;
			mUrl = new URL(strUrl);
			
			mConnection = null;
			mConnection = (HttpURLConnection)mUrl.openConnection();
			mConnection.setRequestMethod(HTTP_REQ_METHOD);
			mConnection.setRequestProperty(HTTP_REQ_PROPERTY_FIELD, HTTP_REQ_PROPERTY_VALUE);
			mConnection.setRequestProperty(HTTP_REQ_PROPERTY_COOKIE, HTTP_COOKIE);				
	        mConnection.setConnectTimeout(timeout);
	        mConnection.setReadTimeout(timeout);	        		        
	        rtnV = 0;
		} catch (Exception e) {
			rtnV = -1;
		}
		return rtnV;
	}
}
