/*
 * Runs an app-verification handshake with a remote server and reports the outcome to the host app
 * through a listener. Each constructor passes its settings to init, which stores them in static
 * fields shared by every instance; beginVerification then builds an HttpClient wrapper with the
 * package name, version name and a signature string, and runs a VerifyTask either blocking or in
 * the background. The task asks the server for a challenge, checks its HMAC with the signature as
 * key, registers the app first when the server reports no signature, and answers with a value
 * built from the challenge bytes and a fresh random IV. The server's token, headers, session
 * cookie and response JSON are kept for the getters at the end. Requests are Req subclasses that
 * fill an HttpReqBuilder with name/value pairs, which is turned into a GET query or a POST body
 * for one shared Apache client.
 */
package com.lorsalin.app_shields;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.goggles.Native;
import com.goggles.NativeCaller;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PureAppClient {
    public static final String KEY_DEBUG= Native.a("000004b10e4088e78ebb2b71a65e666079a2ebbf39c4b088a25a9d1327b8eef5ab9333fb67b841624413084af3727d0baebe1ad93e61d32445d771d46895841ef97631e240f191553d207110efb7c773f560d1a43837a0ebf2c39125b338dfe08b06ce1bbf96284c933e253b988c524b68a58e67ac561c50ca3b7bf9c3ea4bf95f1dcd548873100ad59ae087ecc7b253870db307b32ede46f069d21eba5d76cb282f752c14bd5663ff7633a1c9b26efb871cade3efd86c0b9e86df925ee6ed86fc47416161bb57767fcc3e75d61da66db21a48734be07521806a70da45e33af1e6bd039725309686fb0cff7800a8b91fce3c15c87df21abf467dc4a264e19feb88524fcab45cf89c98671816455db8082165534cafd081add1f0550a9cbcf1a9dbec4ab27145ccd775cbd1fa2377ecc397d95029fed279bc7e5ca27e9913cecf59769eac9f7336bd6b69e233d0c61a2c65970e44c681c94740feeb148203712b6b80e6ee5e6d63885505bfb702a684a3015cb16a066dcbd79c1418911c1cd42bf3f3d72dc14e84a25679c3f5d13ae6a351647c5ccce41b618ed0e27b56712b6bb132c1051d790e1d657c88e28c485b2a9998aba68d3c7a85280c94aaa3552c5a2907d0f27c91f7017ca7ee0ab91ca85c0116f4b965fef16f0572467e1749beeed55e8914d68760967b7657488777e1f306d008dbe69ece88ba63559bfd3080ca7cf2b97aea3336dc0c19b4215873e3da3f3ad3874fd2250f2bf1e90367964b7fe9b860986360a9d062e310c5cc646e7a83cf216031f571e8e3689df445df33f1cbde5da1f283c23d2dca1f31e1c4b1909a65a3c8b1cb58142db4ca5810a9a34e8340ccd019a2b9f0685e80b335d1ccbe5dbece00f08f870ab9a8e6de670cd3e71a3730e9031b3929152e76a8f301894718b4f3040692658a809d9f2160315dbea36e101a8f0925ea91f84293b973dbc7f64615b3848bdc5ec48ddc1a1ed687670a58fb88e0913bc42011eb11750d546a24ad1760e14e3a33377cc2e86f5533a494d255cf3ae7342fa3a8e81ab1994a12d486965242eba9ad242b4c464f9c56e08ac13ba2e1dc7af35f758ff5ca52624dcc70e74b0ba4015d91457fa7015c31b9bba1f4b85b87016934ad7f79f47fa4ecdb0190eb33a47972e87ddb5c028061101002111c8094f84a8fb0670e683db1de61dbc7cc081b2c53a9099341e4e864e84d05f41674ac2c3f041f751fdf647d8842b128319c2ff9f7b3dc90dcd54bf1e9de0a1965c5c08c704d9069854bb52e9a3520b207ea310772974431ab0bf72647df0a0f24");
    public static final int REQ_TYPE_GET = 0;
    public static final int REQ_TYPE_POST = 1;
    /**
     * Result codes carried in error_no, in Res.err and in listener callbacks; ERR_HTTP marks a
     * non-200 status and ERR_CANCEL a superseded task.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_NO_SIG = 1;
    public static final int ERR_AUTH = 2;
    public static final int ERR_DB = 3;
    public static final int ERR_CHECKSIG = 3;
    public static final int ERR_CREATE_SIG = 4;
    public static final int ERR_NET = 5;
    public static final int ERR_NO_OBFS = 6;
    public static final int ERR_CANCEL = 100;
    public static final int ERR_HTTP = 900;
    public static final int ERR_OK = 200;
	public static final int ERR_CONNECTION = 5007;

    private static final int FEATURE_KB = 1;
    private static final int FEATURE_FOR_PUREAPP = 2;
    private static final int FEATURE_OTHER = 2;

    /**
     * Static, so the context from the most recently constructed instance is used by every static
     * helper, including terminateApp and getHalfMac.
     */
    public static Context mContext;
    /**
     * Replaced in init: set to null, then to the package's version name, so it stays null when the
     * package lookup fails.
     */
    String mAppVer = Native.a("000004b3ee64a25493c45fc09270426892cbf6eb");

    /**
     * Chooses fixed values instead of the runtime lookups in getAppSignature, submitVerifyCc and
     * submitAuthError.
     */
    public static boolean isDebug= false;
    
    public static boolean useHttps= false;

    public static String keyRelease= null;
    public static int bksId= -1;
    public static String keyStorePass= Native.a("000004b24a22a78e9e609032b427cd10a18a9c20");

    /**
     * Read only when the shared Apache client is created, so a later change has effect only after
     * closeConnection drops that client.
     */
    public static int connectionTimeout= 60000;
    public static int socketTimeout= 30000;

    /**
     * Status shared by every instance and by the background task; beginVerification resets it to
     * ERR_SUCCESS before getAppSignature, which may set ERR_NO_OBFS for the task to see.
     */
    static int error_no;

    static OnEndVerificationListener onEndVerificationListener;
    static OnEndVerificationListener1 onEndVerificationListenerSendErrToApp;

    /**
     * Written by submitGenerateSc from the challenge response and read through getHeaders and
     * getSessionCookie; both stay null until the first challenge response arrives.
     */
    private static Header[] mHeaders;
    private static String mSessionCookie;

    /**
     * When true and an OnEndVerificationListener1 is set, terminateApp reports errors to that
     * listener instead of invoking its reflective fallback.
     */
    private static boolean needSendVerificationResult = false;
    /**
     * Extra request entries set by addJsonEntry and appended by every Req.to, after the fixed
     * fields.
     */
    private static String keyForAddToPacket = null, valueForAddToPacket = null;
    private static HashMap<String, String> mapForAddToPacket = null;

	private String url;
	HttpClient client;
	JSONObject mResData;
	JSONObject mUserData;

    /**
     * With the key value before the listener, init receives true for needSendVerificationResult,
     * so errors reach this listener; the overload with the listener before the key passes false.
     */
    public PureAppClient(Context context, String url, String keyValue, OnEndVerificationListener1 listener) {
        init(context, url, keyValue, -1, null, true, false, false, 60000, 30000);
        setOnEndVerificationListener(listener);
    }
    
    public PureAppClient(Context context, String url, String keyValue, OnEndVerificationListener listener) {
        init(context, url, keyValue, -1, null, true, false, false, 60000, 30000);
        setOnEndVerificationListener(listener);
    }

    public PureAppClient(Context context, String url, OnEndVerificationListener1 listener, String keyValue) {
        init(context, url, keyValue, -1, null, false, false, false, 60000, 30000);
        setOnEndVerificationListener(listener);
    }

    public PureAppClient(Context context, String url, OnEndVerificationListener listener, String keyValue) {
        init(context, url, keyValue, -1, null, false, false, false, 60000, 30000);
        setOnEndVerificationListener(listener);
    }
	
    public PureAppClient(Context context, String url, String keyValue, String keyStorePass, boolean continuousAppValidation,
                         boolean debug, int connectionTimeout, int socketTimeout, OnEndVerificationListener1 listener) {
        init(context, url, keyValue, -1, keyStorePass, true, continuousAppValidation, debug, connectionTimeout, socketTimeout);
        setOnEndVerificationListener(listener);
    }
    
    public PureAppClient(Context context, String url, String keyValue, String keyStorePass, boolean continuousAppValidation, 
    		boolean debug, int connectionTimeout, int socketTimeout, OnEndVerificationListener listener) {
        init(context, url, keyValue, -1, keyStorePass, false, continuousAppValidation, debug, connectionTimeout, socketTimeout);
        setOnEndVerificationListener(listener);
    }

    public PureAppClient(Context context, String url, int bksResId, String keyStorePass, boolean continuousAppValidation,
                         boolean debug, int connectionTimeout, int socketTimeout, OnEndVerificationListener1 listener) {
        init(context, url, null, bksResId, keyStorePass, true, continuousAppValidation, debug, connectionTimeout, socketTimeout);
        setOnEndVerificationListener(listener);
    }
    
    public PureAppClient(Context context, String url, int bksResId, String keyStorePass, boolean continuousAppValidation, 
    		boolean debug, int connectionTimeout, int socketTimeout, OnEndVerificationListener listener) {
        init(context, url, null, bksResId, keyStorePass, false, continuousAppValidation, debug, connectionTimeout, socketTimeout);
        setOnEndVerificationListener(listener);
    }

    public PureAppClient(Context context, String url, boolean useBks, boolean continuousAppValidation, 
    		int connectionTimeout, int socketTimeout, OnEndVerificationListener1 listener) {
        init(context, url, null, -1, null, true, useBks, false, connectionTimeout, socketTimeout);
        setOnEndVerificationListener(listener);
    }
    
    public PureAppClient(Context context, String url, boolean useBks, boolean continuousAppValidation, 
    		int connectionTimeout, int socketTimeout, OnEndVerificationListener listener) {
        init(context, url, null, -1, null, false, useBks, false, connectionTimeout, socketTimeout);
        setOnEndVerificationListener(listener);
    }

    /**
     * Every argument except url lands in a static field, so the last instance built decides the
     * settings for all instances.
     */
    private void init(Context context, String url, String keyValue, int bksResId, String keyStorePass,
					boolean needSendVerificationResult, boolean useBks,
					boolean debug, int connectionTimeout, int socketTimeout) {
		this.url = url;
        error_no= ERR_SUCCESS;

        // Looper.prepare throws when the thread already has a Looper, so it is called only for a
        // thread that has none.
        if (Looper.myLooper() == null)
            Looper.prepare();

        mContext= context;
        mAppVer = null;

		try {
			mAppVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

        keyRelease= keyValue;
        bksId= bksResId;
        isDebug= debug;
		useHttps = useBks;
		PureAppClient.needSendVerificationResult = needSendVerificationResult;

		// Zero or negative timeouts keep the current value, which starts at 60000 and 30000
		// milliseconds.
		if (connectionTimeout > 0)
			PureAppClient.connectionTimeout= connectionTimeout;
		if (socketTimeout> 0)
			PureAppClient.socketTimeout= socketTimeout;
	}

    /**
     * Returns the key used for all HMACs: a fixed value in debug mode, otherwise the result of a
     * static no-argument method found by reflection. Any reflection failure sets error_no to
     * ERR_NO_OBFS and returns null, which makes the task skip the handshake and send
     * submitAuthError.
     */
    String getAppSignature(Context context) {
        String sigValue= null;

        if (isDebug)
        	sigValue= Native.a("000004bcfa75467f27e6875050b07c015c0c80a20a9920a0cda6d7d988434f75461aaea0");
        else {
            try {
                Class cls =Class.forName(Native.a("000004ba87c914d076f7aca688257431bc1fd24f895e6809300b00420a986bcff8ff7fb4"));
                java.lang.reflect.Method m= cls.getDeclaredMethod(Native.a("000004bd702b68d622582c6e86c24b68a9faf252"));
                sigValue= (String) m.invoke(null);
            }
            catch (Exception e) {
                error_no= ERR_NO_OBFS;
                sigValue= null;
            }
        }

        return sigValue;
    }

    /**
     * Computes the MAC of byteStream keyed with the bytes of sig. Any failure, including a null
     * sig, calls terminateApp(ERR_AUTH) and returns null, so callers must handle a null result.
     */
    static byte[] genHMAC(String sig, byte[] byteStream) {
        byte[] bytesHMAC= null;
        
        try {
            Mac mac= Mac.getInstance(Native.a("0019dee05deae0fbc6a3a5501b10ddde8c79c937"));
            mac.init(new SecretKeySpec(sig.getBytes(Native.a("001480054a02d0b1a718202166ca1d20c0fb9cea")),Native.a("0019dee05deae0fbc6a3a5501b10ddde8c79c937")));
            bytesHMAC= mac.doFinal(byteStream);
        }
        catch (Exception e) {
            terminateApp(ERR_AUTH);
        }

        return bytesHMAC;
    }

    /**
     * Accepts only a challenge that decodes to exactly 48 bytes: bytes 0 to 15 are the payload and
     * bytes 16 to 47 are a 32-byte MAC over that payload. It returns the 16-byte payload when the
     * MAC matches and null for a null sig, any other length or a mismatch; a 96-character hex
     * string is the only length that can pass.
     */
    static byte[] verifySc(String sig, String sc) {
        byte[] bytesSc, t;
        byte[] bytesHMAC= null;
        byte[] bytesIv= null;

        if (sig != null) {
            bytesSc= hexToBytes(sc);
            if (bytesSc.length == 48) {
                bytesHMAC= new byte[32];
                System.arraycopy(bytesSc, 16, bytesHMAC, 0, bytesHMAC.length);

                bytesIv= new byte[16];
                System.arraycopy(bytesSc, 0, bytesIv, 0, bytesIv.length);

                // If genHMAC failed and returned null, Arrays.equals yields false and the payload
                // is discarded.
                t= genHMAC(sig, bytesIv);

				// return bytesIv only if the HMAC matches
                if (!Arrays.equals(bytesHMAC, t))
                	bytesIv= null;
            }
        }

        return bytesIv;
    }

    /**
     * Builds the reply: the MAC is computed over data followed by iv in a 32-byte buffer, and the
     * output is iv followed by that MAC, hex-encoded. With a 16-byte data and a 16-byte iv, the
     * result is 48 bytes, or 96 hex characters. data.length plus iv.length must not exceed 32, and
     * the MAC must fit the 32 bytes left after iv, or arraycopy throws.
     */
    static String genCc(String sig, byte[] data, byte[] iv) {
        byte[] t1= new byte[32];
        byte[] bytesHMAC;
        System.arraycopy(data, 0, t1, 0, data.length);
        System.arraycopy(iv, 0, t1, data.length, iv.length);

        bytesHMAC= genHMAC(sig, t1);

        t1= new byte[48];
        System.arraycopy(iv, 0, t1, 0, iv.length);
        System.arraycopy(bytesHMAC, 0, t1, iv.length, bytesHMAC.length);

        return bytesToHex(t1);
    }

	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, 0, bytes.length);
	}

	final static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * Writes two lowercase digits per byte, high nibble first. For (byte)0xA5: b & 0xf0 is 0xA0,
	 * shifted down gives 10 for 'a', and b & 0xf gives 5, so "a5". The masks keep the sign
	 * extension of negative bytes out of the index.
	 */
	public static String bytesToHex(byte[] bytes, int off, int len) {
		StringBuilder hex = new StringBuilder(len * 2);

		for (int end = off + len; off < end; off++) {
			byte b = bytes[off];
			hex.append(hexDigits[(b & 0xf0) >>> 4]);
			hex.append(hexDigits[b & 0xf]);
	    }

	   return hex.toString();
	} 

	/**
	 * Decodes pairs of hex digits in either case and skips space, tab and newline before a pair,
	 * so "0a 1B" gives {0x0a, 0x1b}. A character that is not a hex digit throws RuntimeException.
	 * An odd number of digits at the end reads past the array and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] hexToBytes(String hexString) {
		char hexData[] = hexString.toCharArray();

		// Upper bound on the output size; skipped whitespace makes the real count smaller.
		byte binData[] = new byte[hexData.length / 2];

		int hex;
		int bin = 0;

		for (int i = 0, hexLength = hexData.length; i < hexLength; ) {
			char c = hexData[i++];

			if(c == ' ' || c == '\t') 
				continue;

			if(c == '\n') 
				continue;

			if ('0' <= c && c <= '9') 
				hex = c - '0';

			else if ('a' <= c && c <= 'f') 
				hex = c - 'a' + 10;

			else if ('A' <= c && c <= 'F') 
				hex = c - 'A' + 10;

			else {
				throw new RuntimeException (Native.a("000004b99dae0d900acf600128eb6af834a08a7c"));
			}

			hex <<= 4;
			c = hexData[i++];
			// a pair whose second character is whitespace is dropped
			if(c == ' ' || c == '\t' || c == '\n') 
			continue;

			if ('0' <= c && c <= '9') 
				hex |= c - '0';
			else if ('a' <= c && c <= 'f') 	
				hex |= c - 'a' + 10;
			else if ('A' <= c && c <= 'F') 
				hex |= c - 'A' + 10;
			else {
				throw new RuntimeException (Native.a("000004b99dae0d900acf600128eb6af834a08a7c"));
			}

			binData[bin++] = (byte) hex;	

		}

		// Trims the buffer to the bytes actually decoded.
		byte[] r= new byte[bin];
		System.arraycopy(binData, 0, r, 0, r.length);
		return r;
	}

    /**
     * Returns the default string unless the Wi-Fi MAC is available, in which case it keeps only
     * the fourth, fifth and sixth parts after splitting, behind a prefix. A MAC that splits into
     * fewer than six parts throws ArrayIndexOutOfBoundsException.
     */
    public static String getHalfMac() {
		WifiManager wifi = (WifiManager) mContext.getSystemService(Native.a("000004b7238b7b502c396f1bd9ec5fd3dd0f7b63"));
		WifiInfo info = wifi.getConnectionInfo ();
		String mac= Native.a("0000003034910df18ba53268af853478c967a1b1");

		if (info.getMacAddress () != null) {
			String[] s = info.getMacAddress ().split(Native.a("0000002e1d6c282de828a2bdc649cc6037d3a026"));
			mac= Native.a("000004b83865a47f1a953ca10e71cd068396a45c") + s[3] + Native.a("0000002e1d6c282de828a2bdc649cc6037d3a026") + s[4] + Native.a("0000002e1d6c282de828a2bdc649cc6037d3a026") + s[5];
		}

		return mac;
    }

	/**
	 * Keeps only the third and fourth parts of the split address behind a prefix when address
	 * differs from the default string; otherwise the default is returned.
	 */
	public static String getHalfLocalIpAddress() {	
		ConnectivityManager cm   =   (ConnectivityManager)mContext.getSystemService(Native.a("0000041598dd612339093cbd16a4b751220e2319"));
		String address= Native.a("0000003034910df18ba53268af853478c967a1b1");
		String ipAddress= Native.a("0000003034910df18ba53268af853478c967a1b1");

		if (!address.equals(Native.a("0000003034910df18ba53268af853478c967a1b1"))) {
			String[] parts= address.split(Native.a("00000480a45350d3b525ddd87f894bb197da124d"));
			ipAddress = Native.a("000004af445bb5701bf6976297f624b513e2a51f") + parts[2]
					+ Native.a("000004016c010fb35a43e17e6d15ec26937910c4") + parts[3];
		}
		
		return(ipAddress);
	}

	/**
	 * Runs the socket lookup on its own thread and waits for it, because Android throws
	 * NetworkOnMainThreadException for network access on the main thread. Returns null when the
	 * thread could not connect or parse the address.
	 */
	static public String getLocalIpAddressBySocket() {
		IpGetterThread th = new IpGetterThread();
		th.start();
		try {
			th.join();
		} catch (Exception e) {
		}
		return th.getResult();
	}

	/**
	 * Hides the first half of a Build field read by reflection. With n = length / 2, it writes n
	 * mask strings and then the last n characters, so a 9-character value gives 4 masks plus its
	 * last 4 characters, dropping the middle one. Any reflection failure returns the default
	 * string.
	 */
	public static String getHalfDeviceId() {
		String deviceId= Native.a("0000003034910df18ba53268af853478c967a1b1");
		try {
			deviceId= Build.class.getField(Native.a("000004b5809639e445a97d307cb1e2a7f25f2e06")).get(null).toString();
			if( deviceId == null) {
				deviceId = Native.a("0000003034910df18ba53268af853478c967a1b1");
			}else {
				int n= deviceId.length()/ 2;
				StringBuilder sb= new StringBuilder();
				for (int i=0; i< n; i++)
					sb.append(Native.a("000004b6a23fad2c77c210051e3720e437b03c55"));
				sb.append(deviceId.substring(deviceId.length()- n));
				deviceId= sb.toString();
			}
		}
		catch( Exception e) {
			deviceId = Native.a("0000003034910df18ba53268af853478c967a1b1");
		}

		return deviceId;
	}
	
    /**
     * After the native call, shuts down the shared Apache client and clears it, so the next
     * HttpClient constructor builds a new one with the current timeouts. Returns false when no
     * client existed.
     */
    public boolean closeConnection() {
    	NativeCaller caller = new NativeCaller();
    	caller.setIndex(1953, this instanceof PureAppClient, this);
    	caller.voidMethod();
    	
        if (HttpClient.apacheClient != null) {
            HttpClient.apacheClient.getConnectionManager().shutdown();
            HttpClient.apacheClient = null;
        	return true;
        }else
        	return false;
    }

    public void cancelVerification() {
    	NativeCaller caller = new NativeCaller();
    	caller.setIndex(1682, client instanceof HttpClient, client);
    	caller.voidMethod();
    }

    /**
     * error_no must be reset before getAppSignature, because that call may set ERR_NO_OBFS, which
     * the task reads. Each call builds a new wrapper, but the Apache client inside it is static
     * and reused. This variant blocks until the task finishes.
     */
    public void beginVerification() {// 準備要解析認證伺服器回傳的內容
        error_no= ERR_SUCCESS;
		client = new HttpClient(mContext, mContext.getPackageName(), mAppVer,
                getAppSignature(mContext));
    	client.beginVerification(url, this, false);
    }

    /**
     * Same as beginVerification, but the task runs in the background and the result arrives only
     * through the listener.
     */
    public void beginVerificationAsync() {// 準備要解析認證伺服器回傳的內容
        error_no= ERR_SUCCESS;
		client = new HttpClient(mContext, mContext.getPackageName(), mAppVer,
                getAppSignature(mContext));
    	client.beginVerification(url, this, true);
    }


    /**
     * Receives only the token, which is null or empty when verification failed.
     */
    public static interface OnEndVerificationListener {
        public void onEndVerification(String token);
    }

    public static interface OnEndVerificationListener1 {
        public void onEndVerification(int errno, String token);
    }


    /**
     * The two setters fill separate static fields; neither clears the other, and onPostExecute
     * prefers OnEndVerificationListener1 when both are set.
     */
    public void setOnEndVerificationListener(OnEndVerificationListener listener) {
        onEndVerificationListener= listener;
    }

    public void setOnEndVerificationListener(OnEndVerificationListener1 listener) {
        onEndVerificationListenerSendErrToApp= listener;
    }

    /**
     * Reports errno to OnEndVerificationListener1 when needSendVerificationResult is set.
     * Otherwise it invokes a static method found by reflection with the context, errno, null and
     * 0, and ignores any failure.
     */
    static void terminateApp(int errno) {
        if (needSendVerificationResult && onEndVerificationListenerSendErrToApp!= null) {
            onEndVerificationListenerSendErrToApp.onEndVerification(errno, null);
        }
        else {
            try {
                Class cls= Class.forName(Native.a("000004ba87c914d076f7aca688257431bc1fd24f895e6809300b00420a986bcff8ff7fb4"));
                java.lang.reflect.Method m= cls.getDeclaredMethod(Native.a("000004bbba44d25b6b54b77d0e003acbafa3d4cf"), Context.class, int.class, String.class, int.class);

                m.invoke(null, mContext, errno, null, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wraps one shared DefaultHttpClient and the single running VerifyTask; both are static, so
     * all PureAppClient instances share one connection pool and at most one verification at a
     * time.
     */
    static class HttpClient {
        static DefaultHttpClient apacheClient;

        /**
         * Sent as the version field of every request; os is sent as its own field the same way.
         */
        int pureAppProtocolVer= 1;//PureApp安全交易通訊協定的「版本編號」
        int os= 0;
        SecureRandom ran= new SecureRandom();
        String appPkg;
        String appVer;
        String sig;
        /**
         * Read by the reuse strategy of the Apache client only through the instance that created
         * it.
         */
        boolean doKeepAlive= false;
        static VerifyTask task;

        public HttpClient(Context context) {
            if (apacheClient == null)
                apacheClient= createApacheClient(context);

        }

		public HttpClient(Context context, String appPkg, String appVer, String sig) {
            this.appPkg = appPkg;
			this.appVer = appVer;
            this.sig = sig;

			if (apacheClient == null)
                apacheClient= createApacheClient(context);

       }

		/**
		 * Any earlier task is cancelled first, so its listener gets ERR_CANCEL before the new task
		 * starts. In the blocking path, get() waits for the result; an interruption is ignored,
		 * and an ExecutionException hands the current error_no to terminateApp.
		 */
		private void beginVerification(String url, final PureAppClient pureAppClient, boolean asyncAuth) {
	        cancelVerification();	

	        task = new VerifyTask(url, pureAppClient);
	        if (!asyncAuth) {
	            try {
	                task.execute().get();
	            } catch (InterruptedException e) {
	            } catch (ExecutionException e) {
	                terminateApp(error_no);
	            }
	        } 
	        else
	            task.execute(); 
        }

        /**
         * Notifies OnEndVerificationListener1 with ERR_CANCEL and interrupts the task; does
         * nothing when no task is running.
         */
        public void cancelVerification() {
            if (task != null) {
			    if (onEndVerificationListenerSendErrToApp != null)
					onEndVerificationListenerSendErrToApp.onEndVerification(ERR_CANCEL, null);
                task.cancel(true);
                task= null;
            }
        }


        /**
         * Performs the handshake off the main thread and stores its findings in the PureAppClient
         * passed in and in the static error_no.
         */
        class VerifyTask extends AsyncTask<Void, Void, Integer> {
            String mToken;
            PureAppClient mPureAppClient;
            String mUrl;

            VerifyTask(String url, PureAppClient pureAppClient) {
                mPureAppClient = pureAppClient;
                mUrl = url;
            }

            /**
             * The order is: challenge, MAC check, reply, then token. When the server answers
             * ERR_NO_SIG, the app is registered and the challenge is requested once more. A failed
             * MAC check sends submitAuthError instead, and only an ERR_AUTH answer to it is kept.
             * Any exception, including those thrown on cancellation, ends as ERR_NET, and a
             * cancelled task returns null.
             */
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    if (error_no == ERR_SUCCESS) {
                        ResGenerateSc gsc = submitGenerateSc();
                        if (isCancelled()) {
                            throw new Exception();
                        }

                        // A non-200 challenge response gives ERR_HTTP here, which falls to the
                        // final else and becomes error_no.
                        if (gsc.err == ERR_SUCCESS) {
                            byte[] data= verifySc(sig, gsc.sc);

                            if (data != null) {
                                byte[] iv= new byte[16];
                                // A new random 16-byte IV for every reply, concatenated with the
                                // challenge payload in genCc.
                                ran.nextBytes(iv);
                                String cc= PureAppClient.genCc(sig, data, iv);
                                ResVerifyCc vcc= submitVerifyCc(cc);

                                mToken = vcc.token;
                                // userData holds the server's user-data field as a string, so it
                                // is parsed again into a JSONObject for the getters.
                                if (vcc.userData!= null)
                                    mPureAppClient.mUserData= new JSONObject(vcc.userData);
                                if (vcc.resData!= null)
                                    mPureAppClient.mResData = vcc.resData;

                                error_no = vcc.err;
                            }
                            else {
                                // The challenge failed its MAC check; the server is still told,
                                // and the task keeps the token and data only when the server
                                // answers ERR_AUTH.
                                ResVerifyCc ncc= submitAuthError();
                                if (ncc.err == ERR_AUTH) {
                                    mToken= ncc.token;
                                    if (ncc.userData!= null)
                                        mPureAppClient.mUserData= new JSONObject(ncc.userData);
                                    if (ncc.resData!= null)
                                        mPureAppClient.mResData = ncc.resData;

                                    error_no = ncc.err;
                                }
                                else
                                    error_no = ERR_NET;
                            }
                        } else if (gsc.err == ERR_NO_SIG) {
                            // register the app, then ask for a server challenge again
                            ResCreateApp rca = submitCreateApp();
                            if (isCancelled()) {
                                throw new Exception();
                            }

                            if (rca.err == ERR_SUCCESS) {
                                gsc = submitGenerateSc();
                                if (isCancelled()) {
                                    throw new Exception();
                                }

                                if (gsc.err == ERR_SUCCESS) {
                                    byte[] data= verifySc(sig, gsc.sc);
                                    if (data != null) {
                                        byte[] iv= new byte[16];
                                        ran.nextBytes(iv);
                                        String cc= PureAppClient.genCc(sig, data, iv);
                                        ResVerifyCc vcc= submitVerifyCc(cc);

                                        mToken = vcc.token;
                                        if (vcc.userData!= null)
                                            mPureAppClient.mUserData= new JSONObject(vcc.userData.toString());
                                        if (vcc.resData!= null)
                                            mPureAppClient.mResData = vcc.resData;

                                        error_no = vcc.err;
                                    }
                                    else {
                                        ResVerifyCc ncc= submitAuthError();
                                        if (ncc.err == ERR_AUTH) {
                                            mToken= ncc.token;
                                            if (ncc.userData!= null)
                                                mPureAppClient.mUserData= new JSONObject(ncc.userData);
                                            if (ncc.resData!= null)
                                                mPureAppClient.mResData = ncc.resData;

                                            error_no = ncc.err;
                                        }
                                        else
                                            error_no = ERR_NET;
                                    }
                                } else {
                                    error_no = gsc.err;
                                }
                            } else
                                error_no = rca.err;
                        } else
                            error_no = gsc.err;
                    }
                    else {
                        // getAppSignature already failed, so no challenge is requested; the server
                        // is notified and the result is ERR_NO_OBFS.
                        submitAuthError();
                        error_no= ERR_NO_OBFS;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error_no = ERR_NET;
                }

                return isCancelled() ? null:error_no;
            }

            /**
             * Clears the static task, so a later cancelVerification does not send ERR_CANCEL for a
             * finished run. The result comes from doInBackground, and mToken is null when no reply
             * was received.
             */
            @Override
            protected void onPostExecute(Integer result) {
                HttpClient.task = null;
                if (onEndVerificationListenerSendErrToApp!= null)
					onEndVerificationListenerSendErrToApp.onEndVerification(result, mToken);
                else
					onEndVerificationListener.onEndVerification(mToken);
            }

            /**
             * Fills a challenge request, then gets the response object and the HttpUriRequest from
             * native calls and sends the request with the shared client. The session cookie and
             * all headers are captured from every response, whatever its status.
             */
            ResGenerateSc submitGenerateSc() throws Exception {
                NativeCaller caller = new NativeCaller();
                ReqGenerateSc req= new ReqGenerateSc();
                req.ver= pureAppProtocolVer;
                req.os= os;
                req.appPkg= appPkg;
                req.appVer= appVer;
                caller.setIndex(1157, req instanceof ReqGenerateSc, req);
                ResGenerateSc res= (ResGenerateSc) caller.objectMethod();

                HttpReqBuilder builder= req.to();
                caller.setIndex(421, builder instanceof HttpReqBuilder, builder);
                HttpUriRequest httpReq= (HttpUriRequest) caller.objectMethod(mUrl);
                DefaultHttpClient client= apacheClient;
                HttpResponse response= client.execute(httpReq);
                int status= response.getStatusLine().getStatusCode();

                // Joins the values of every header with the given name, each trimmed and followed
                // by a separator; when the header is absent, the previous cookie is kept.
                Header[] headers= response.getHeaders(Native.a("000004a6b94ae8bb6847def6a47f627ec3b06099"));
                if (headers != null&& headers.length > 0) {
                    StringBuilder sb= new StringBuilder();
                    for (Header header : headers) {
                        if (header.getName().equals(Native.a("000004a6b94ae8bb6847def6a47f627ec3b06099")))
                            sb.append(header.getValue().trim() + Native.a("000004a79841b8d6a2944ea688781a119ac17c4f"));

                    }
                    mSessionCookie= sb.toString();
                }

                mHeaders= response.getAllHeaders();

                if (status == 200)
                    res.from(response);
                else {
                    // Consuming the entity releases the connection back to the pool; the status
                    // alone decides ERR_HTTP without reading the body.
                    EntityUtils.consume(response.getEntity());
                    res.err = ERR_HTTP;
                }

                return res;
            }

            /**
             * Registers the app by sending the signature together with the usual version and
             * package fields; only res.err matters to the caller.
             */
            ResCreateApp submitCreateApp() throws Exception {
                NativeCaller caller = new NativeCaller();
                ReqCreateApp req= new ReqCreateApp();
                req.ver= pureAppProtocolVer;
                req.os= os;
                req.appPkg= appPkg;
                req.appVer= appVer;
                req.sig= sig;
                caller.setIndex(386, req instanceof ReqCreateApp, req);
                ResCreateApp res= (ResCreateApp) caller.objectMethod();

                HttpReqBuilder builder= req.to();
                DefaultHttpClient client= apacheClient;
                caller.setIndex(421, builder instanceof HttpReqBuilder, builder);
                HttpUriRequest httpReq= (HttpUriRequest) caller.objectMethod(mUrl);
                HttpResponse response= client.execute(httpReq);
                int status= response.getStatusLine().getStatusCode();
                if (status == 200)
                    res.from(response);
                else {
                    EntityUtils.consume(response.getEntity());
                    res.err = ERR_HTTP;
                }

                return res;

            }

            /**
             * Sends the reply value with a masked IP, device id and MAC, which are fixed values in
             * debug mode and taken from native calls otherwise. A non-200 status gives ERR_HTTP.
             */
            ResVerifyCc submitVerifyCc(String cc) throws Exception {
                NativeCaller caller = new NativeCaller();
                ReqVerifyCc req= new ReqVerifyCc();
                req.ver= pureAppProtocolVer;
                req.os= os;
                req.appPkg= appPkg;
                req.appVer= appVer;
                req.cc= cc;
                if (PureAppClient.isDebug)
                	req.ip= Native.a("000004a3d2b0f8964a40d9b76d9d05f9c10d4364");
                else {
                	caller.setIndex(1952);
                	req.ip= (String)caller.objectMethod();
                }
                
                if (PureAppClient.isDebug)
                	req.deviceId= Native.a("000004a4ec59bbbf3a704ec394f4829fec00191a");
                else {
                	caller.setIndex(1961);
                	req.deviceId= (String)caller.objectMethod();
                }
                
                if (PureAppClient.isDebug)
                	req.mac= Native.a("000004a5099b556b8556b44eea84bf8f706e7063");
                else {
                	caller.setIndex(1955);
                	req.mac= (String)caller.objectMethod();
                }
                
                caller.setIndex(1354, req instanceof ReqVerifyCc, req);
                ResVerifyCc res= (ResVerifyCc) caller.objectMethod();

                HttpReqBuilder builder= req.to();
                caller.setIndex(421, builder instanceof HttpReqBuilder, builder);
                HttpUriRequest httpReq= (HttpUriRequest) caller.objectMethod(mUrl);
                DefaultHttpClient client= apacheClient;
                HttpResponse response= client.execute(httpReq);
                int status= response.getStatusLine().getStatusCode();
                if (status == 200)
                    res.from(response);
                else {
                    EntityUtils.consume(response.getEntity());
                    res.err = ERR_HTTP;
                }

                return res;
            }

            /**
             * Same request as submitVerifyCc but with a null reply value, which HttpReqBuilder.put
             * turns into its default string; it tells the server that verification could not be
             * completed.
             */
            ResVerifyCc submitAuthError() throws Exception {
                NativeCaller caller = new NativeCaller();
                ReqVerifyCc req= new ReqVerifyCc();
                req.ver= pureAppProtocolVer;
                req.os= os;
                req.appPkg= appPkg;
                req.appVer= appVer;
                req.cc= null;

                if (PureAppClient.isDebug)
                	req.ip= Native.a("000004a3d2b0f8964a40d9b76d9d05f9c10d4364");
                else {
                	caller.setIndex(1952);
                	req.ip= (String)caller.objectMethod();
                }
                
                if (PureAppClient.isDebug)
                	req.deviceId= Native.a("000004a4ec59bbbf3a704ec394f4829fec00191a");
                else {
                	caller.setIndex(1961);
                	req.deviceId= (String)caller.objectMethod();
                }
                
                if (PureAppClient.isDebug)
                	req.mac= Native.a("000004a5099b556b8556b44eea84bf8f706e7063");
                else {
                	caller.setIndex(1955);
                	req.mac= (String)caller.objectMethod();
                }
                
                caller.setIndex(1354, req instanceof ReqVerifyCc, req);
                ResVerifyCc res= (ResVerifyCc) caller.objectMethod();

                HttpReqBuilder builder= req.to();
                caller.setIndex(421, builder instanceof HttpReqBuilder, builder);
                HttpUriRequest httpReq= (HttpUriRequest) caller.objectMethod(mUrl);
                DefaultHttpClient client= apacheClient;
                HttpResponse response= client.execute(httpReq);
                int status= response.getStatusLine().getStatusCode();
                if (status == 200)
                    res.from(response);
                else {
                    EntityUtils.consume(response.getEntity());
                    res.err = ERR_HTTP;
                }

                return res;
            }
        }

        /**
         * Builds the one pooled client shared by all wrappers, with schemes on ports 443 and 80
         * and a thread-safe connection manager. The timeouts are read from the static fields now
         * and not again.
         */
        protected DefaultHttpClient createApacheClient(Context context) {
            SchemeRegistry registry = new SchemeRegistry();

            SSLSocketFactory layeredSf = SSLSocketFactory.getSocketFactory();
            registry.register(new Scheme(Native.a("000004a85db7d646dbbe281342c777b83b923e06"), layeredSf, 443));

            Scheme plainScheme= new Scheme(Native.a("000004a9d02b01cbae159590817fdd73af9b6e6c"), PlainSocketFactory.getSocketFactory(), 80);
            registry.register(plainScheme);

            BasicHttpParams params = new BasicHttpParams();
            ThreadSafeClientConnManager cm= new ThreadSafeClientConnManager(params, registry);

            DefaultHttpClient client = new DefaultHttpClient(cm, null);

            HttpParams p= client.getParams();
            HttpConnectionParams.setConnectionTimeout(p, PureAppClient.connectionTimeout);
            HttpConnectionParams.setSoTimeout(p, PureAppClient.socketTimeout);

            // connections are reused only when keep-alive is enabled
            client.setReuseStrategy(new ConnectionReuseStrategy() {
                @Override
                public boolean keepAlive(HttpResponse response, HttpContext httpContext) {
                    return doKeepAlive;
                }
            });

            return client;
        }

        /**
         * Affects connection reuse only for the wrapper whose createApacheClient built the current
         * shared client.
         */
        public void setKeepAlive(boolean doKeepAlive) {
            this.doKeepAlive= doKeepAlive;
        }
    }

    /**
     * Hands out sockets from its own SSLContext, built from the given trust store, instead of from
     * the parent factory.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * Field initializers run after super() and before the constructor body, so the context
         * exists when it is initialized; the checked exception from getInstance is allowed because
         * the constructor declares it.
         */
        SSLContext sslContext = SSLContext.getInstance(Native.a("000004b0ebc86a7558023985ebdf46c356b304f9"));

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);
            // trust the certificates of the given store, or the system ones when it is null
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }

    /**
     * Stores a masked local address in result; result stays null when the connection, split or
     * indexing fails, and the socket is closed in every case.
     */
    static class IpGetterThread extends Thread {
        String result;

        public String getResult() {
            return result;
        }

        @Override
        public void run() {
            Socket socket = null;
            try {
                // Connecting is what gives the socket a local address; only that address is read,
                // and nothing is sent.
                socket = new Socket(Native.a("000004ae13254779176190a8158d24977ecb09d3"), 80);
                String[] parts = socket.getLocalAddress().toString()
                        .split(Native.a("00000480a45350d3b525ddd87f894bb197da124d"));
                result = Native.a("000004af445bb5701bf6976297f624b513e2a51f") + parts[2]
                        + Native.a("000004016c010fb35a43e17e6d15ec26937910c4") + parts[3];
            } catch (Exception e) {
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Registration request: its fixed fields are written through native calls on the builder,
     * followed by the shared extra entries.
     */
    public static class ReqCreateApp extends PostReq {
        public Integer ver;
        public Integer os;
        public String appPkg;
        public String appVer;
        public String sig;

        @Override
        public Res newRes() {
            return new ResCreateApp();
        }

        @Override
        protected void to(HttpReqBuilder req) {		
            NativeCaller caller = new NativeCaller();
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a27aebed5d2c2c50d2aa5b33f91849f7859"), Native.a("00001a2818ac64a053c71052a0346b783792a928"));
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a292dca3f082112f9436657cc14ec282fd5"), ver);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00000f7e61432401b57718d9e54f92a6d04f76f6"), os);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00000f5fe2c5a016cd0d79fbc5d4a5202dab628d"), appPkg);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a2a93e229e8a8a75b3c145d29133240d6e8"), appVer);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00000eced97e7666bc3e34e18e0852c914410f14"), sig);

            addEntriesToRequestBuilder(req, PureAppClient.keyForAddToPacket, PureAppClient.valueForAddToPacket);
            addEntriesToRequestBuilder(req, PureAppClient.mapForAddToPacket);
        }
    }

    /**
     * Only err is used, and JSONRes.from fills it; there are no extra fields to read.
     */
    public static class ResCreateApp extends JSONRes {
        @Override
        protected void from(JSONObject json) throws Exception {
        }
    }

    public static class ReqGenerateSc extends PostReq {
        public Integer ver;
        public Integer os;
        public String appPkg;
        public String appVer;

        @Override
        public Res newRes() {
            return new ResGenerateSc();
        }

        @Override
        protected void to(HttpReqBuilder req) {
            NativeCaller caller = new NativeCaller();
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a27aebed5d2c2c50d2aa5b33f91849f7859"), Native.a("00001a2b1d725a50289728f5dbc9d8dee7f436ca"));
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a292dca3f082112f9436657cc14ec282fd5"), ver);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00000f7e61432401b57718d9e54f92a6d04f76f6"), os);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00000f5fe2c5a016cd0d79fbc5d4a5202dab628d"), appPkg);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a2a93e229e8a8a75b3c145d29133240d6e8"), appVer);

            addEntriesToRequestBuilder(req, PureAppClient.keyForAddToPacket, PureAppClient.valueForAddToPacket);
            addEntriesToRequestBuilder(req, PureAppClient.mapForAddToPacket);
        }
    }

    /**
     * A missing field gives an empty string from optString, which decodes to zero bytes and so
     * fails verifySc's 48-byte check.
     */
    public static class ResGenerateSc extends JSONRes {
        public String sc;

        @Override
        protected void from(JSONObject json) throws Exception {
            sc= json.optString(Native.a("00001a314f26ab7d75d2b952fa81737fc38f505a"));
        }
    }

    /**
     * cc is package-private and set directly by the task; a null value is sent as the builder's
     * default string.
     */
    public static class ReqVerifyCc extends PostReq {
        public Integer ver;
        public Integer os;
        public String appPkg;
        public String appVer;
        String cc;
        public String ip;
        public String deviceId;
        public String mac;

        @Override
        public Res newRes() {
            return new ResVerifyCc();
        }

        @Override
        protected void to(HttpReqBuilder req) {
            NativeCaller caller = new NativeCaller();
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a27aebed5d2c2c50d2aa5b33f91849f7859"), Native.a("00001a2c846e5d00c584f1c15db8fd6771682d5a"));
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a292dca3f082112f9436657cc14ec282fd5"), ver);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00000f7e61432401b57718d9e54f92a6d04f76f6"), os);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00000f5fe2c5a016cd0d79fbc5d4a5202dab628d"), appPkg);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a2a93e229e8a8a75b3c145d29133240d6e8"), appVer);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a2d79e226bac4d179ae9c0dbaba9c915f72"), cc);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a2ebfd520cf1a6cf1adbc56922ff2d5236a"), ip);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a2f9152bb71dd4a42b66605a058290b90ae"), deviceId);
            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(Native.a("00001a30b6b7d4e5a64b33ad7a0393ba7f36a4b6"), mac);

            addEntriesToRequestBuilder(req, PureAppClient.keyForAddToPacket, PureAppClient.valueForAddToPacket);
            addEntriesToRequestBuilder(req, PureAppClient.mapForAddToPacket);
        }
    }

    /**
     * token comes from optString and so is empty rather than null when absent. resData keeps the
     * whole response object, and userData stays null when its field is missing, because getString
     * throws and the exception is ignored.
     */
    public static class ResVerifyCc extends JSONRes {
        String token;
        String userData;
        JSONObject resData;

        @Override
        protected void from(JSONObject json) throws Exception {
            token= json.optString(Native.a("000004c6f47f12df3c3f5a2fe49b9606abee7612"));

            this.resData = json;
            
            try {
                userData= json.getString(Native.a("00001a320f90f70e41b86de84a35ffb5d9039e71"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Template: to() fixes the HTTP method in a new builder, and the subclass adds its fields.
     */
    public static abstract class GetReq extends Req {
        protected abstract void to(HttpReqBuilder req);

        @Override
		public HttpReqBuilder to() {
            HttpReqBuilder r= new HttpReqBuilder(REQ_TYPE_GET);
            to(r);
            return r;
        }
    }

    /**
     * Every request shown extends this, so all are sent as POST with the pairs in the body.
     */
    public static abstract class PostReq extends Req {
        protected abstract void to(HttpReqBuilder req);

        @Override
		public HttpReqBuilder to() {
            HttpReqBuilder r= new HttpReqBuilder(REQ_TYPE_POST);
            to(r);
            return r;
        }
    }

    public static abstract class Req {
        protected String getUrl() {
            return null;
        }

        public abstract HttpReqBuilder to();

        public abstract Res newRes();

        public Object tag;

        /**
         * Adds nothing when either key or value is null, so addJsonEntry(null, null) turns off the
         * single extra entry.
         */
        protected void addEntriesToRequestBuilder(HttpReqBuilder req, String key, String value) {
            NativeCaller caller = new NativeCaller();
            if (key == null || value == null)
                return;

            caller.setIndex(422, req instanceof HttpReqBuilder, req);
            caller.objectMethod(key, value);
        }

        /**
         * Adds every map entry in HashMap iteration order, which is unspecified; a null or empty
         * map adds nothing.
         */
        protected void addEntriesToRequestBuilder(HttpReqBuilder req, HashMap<String, String> mapForAddToPacket) {
            NativeCaller caller = new NativeCaller();
            if (mapForAddToPacket== null || mapForAddToPacket.size()== 0)
                return;

            for (String key: mapForAddToPacket.keySet()) {
                Object value= mapForAddToPacket.get(key);
                caller.setIndex(422, req instanceof HttpReqBuilder, req);
                caller.objectMethod(key, value);
            }
        }
    }

    public static abstract class Res {
        public int err;

        public abstract void from(HttpResponse res) throws Exception;
    }

    /**
     * Parses the body as JSON and reads the integer err field; a missing err or malformed body
     * throws, which VerifyTask turns into ERR_NET.
     */
    public static abstract class JSONRes extends Res {
        @Override
        public void from(HttpResponse res) throws Exception {
            String r= EntityUtils.toString(res.getEntity());
            r= r.trim();
            JSONObject json= null;

            // not necessarily a JSONObject;
            // can be a JSONArray
            if (r.startsWith(Native.a("0000177a0407c4c0ac6d0f95452407b03a1b6543"))) {
                // Only the first array element is used, and it must be a JSON object or the cast
                // throws ClassCastException.
                JSONArray array= new JSONArray(r);
                json= (JSONObject)array.get(0);
            }
            else
                json= new JSONObject(r);

            err= json.getInt(Native.a("0000177bc4bd1e4b8c54e1cca434942c77d2d575"));
            // Subclass fields are filled only for ERR_SUCCESS and ERR_AUTH, so on any other code
            // they keep their defaults.
            if (err == ERR_SUCCESS || err== ERR_AUTH)
                from(json);
        }

        protected abstract void from(JSONObject json) throws Exception;
    }

    /**
     * Keeps request fields as two parallel lists, where index i of names belongs to index i of
     * values. Order is kept and duplicate names are allowed.
     */
    public static class HttpReqBuilder {
        ArrayList<String> names= new ArrayList<String>();
        ArrayList<Object> values= new ArrayList<Object>();
        int type;

        public HttpReqBuilder(int t) {
            this.type= t;
        }

        /**
         * Values are stored as strings: null becomes a default string and other objects their
         * toString(), so appendQuery's type check holds for entries added here.
         */
        public HttpReqBuilder put(String name, Object value) {
            names.add(name);
            if (value == null)
                value= Native.a("0000003034910df18ba53268af853478c967a1b1");
            else if (!(value instanceof String))
                value= value.toString();
            values.add(value);
            return this;
        }

        /**
         * Writes name, joiner, then URL-encoded value for each pair, with a separator before every
         * pair but the first; names are written as they are, without encoding.
         */
        void appendQuery(StringBuilder b) {
            for (int i= 0, n= names.size(); i< n; i++) {
                String name= names.get(i);
                Object value= values.get(i);
                if (!(value instanceof String))
                    throw new RuntimeException(Native.a("000004aa958b5d7b330284511fbd16bf8683e3955135f6954548e7061745691085573f05")+ name);
                if (i != 0)
                    b.append(Native.a("000004ab866068efe9449c4de0ae665a91057f5e"));
                b.append(name);
                b.append(Native.a("00000248c1987b2ca2514cbeef22eeee95f9acc2"));
                try {
                    b.append(URLEncoder.encode((String)value, Native.a("001480054a02d0b1a718202166ca1d20c0fb9cea")));
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Appends a separator and the encoded pairs to the URL as its query.
         */
        HttpGet toGet(String url) {
            StringBuilder sb= new StringBuilder();
            sb.append(url);
            sb.append(Native.a("000004ac42525f51b10edd8ac93ab9db95a3f274"));
            appendQuery(sb);

            return new HttpGet(sb.toString());
        }

        /**
         * Puts the same encoded pairs in the body with an explicit charset and content type,
         * leaving the URL unchanged.
         */
        HttpPost toPost(String url) {
            HttpPost p= new HttpPost(url);
            StringBuilder b= new StringBuilder();
            appendQuery(b);
            StringEntity se= null;
            try {
                se= new StringEntity(b.toString(), Native.a("001480054a02d0b1a718202166ca1d20c0fb9cea"));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }

            se.setContentType(Native.a("000004add3d2e25261fd4eaa5e221faffb323633100ba49feb4d2a3f02bee7a02207f611af5933e7643fdbcde41a1fd89e848c4f"));
            p.setEntity(se);

            return p;
        }

        /**
         * Type 0 gives a GET and type 1 a POST; any other type returns null.
         */
        public HttpUriRequest toHttpReq(String url) {
            if (type == REQ_TYPE_GET)
                return toGet(url);
            else if (type == REQ_TYPE_POST)
                return toPost(url);
            else
                return null;
        }
    }

    /**
     * Headers of the latest challenge response, shared by every instance.
     */
    public Header[]	getHeaders() {
        return mHeaders;
    }

    public String getSessionCookie() {
        return mSessionCookie;
    }

    /**
     * The whole last verification response, set by the task on the instance that started it; null
     * until then.
     */
    public JSONObject getVerificationResponseDatas() {
        return mResData;
    }

    /**
     * Returns null before any user data arrives, and the empty string from optString when the key
     * is missing.
     */
    public String getVerificationResponseData(String key) {
        if (mUserData == null)
            return null;
        else
            return mUserData.optString(key);
    }

    /**
     * Returns null when no user data exists, when the key is missing, or when its value is not a
     * JSON object.
     */
    public JSONObject getVerificationResponseDataAsJSONObject(String key) {
        try {
            if (mUserData == null)
                return null;
            else
                return mUserData.getJSONObject(key);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stored statically as a single pair, so a second call replaces the first, and the pair goes
     * into every later request of every instance.
     */
    public void addJsonEntry(String key, String value) {
        keyForAddToPacket= key;
        valueForAddToPacket= value;
    }

    /**
     * Keeps a reference to the map, so later changes to it show up in requests built after them.
     */
    public void addJsonEntry(HashMap<String, String> mapToAdd) {
        mapForAddToPacket= mapToAdd;
    }
}
