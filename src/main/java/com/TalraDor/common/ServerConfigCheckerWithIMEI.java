/*
 * Fetches per-device settings from the config server and delivers them to a
 * ServerConfigCheckResultInterface listener, by the same flow as ServerConfigChecker but with hwid
 * taken from getDeviceID(). getConfigFromServer stores originalUrl and starts a thread running
 * HttpGetConfig. HttpGetConfig makes a pinned HTTPS GET and parses the ';'-separated key=value
 * reply into an HttpGetConfigResult. handleConfigCheckResult then reports either an invalid
 * certificate or the parsed fields plus originalUrl, on the UI thread when an activity is given.
 */
package com.TalraDor.common;

import com.talrador.mobilesecurity.utils.DebugTracing;
import android.app.Activity;
import android.content.Context;

import com.TalraDor.appConfiguration.AppConfigBase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class ServerConfigCheckerWithIMEI {
	private static final String TAG = ServerConfigCheckerWithIMEI.class.getSimpleName();
	AppConfigBase appConfig = AppConfigBase.getInstance();
	DebugTracing debugTracing = DebugTracing.getInstance();
	ServerConfigCheckResultInterface resultInterface;
	Context context;
	/**
	 * Set on each request and read only when the result is delivered, so overlapping calls report
	 * the latest value.
	 */
	String originalUrl = null;
	/**
	 * Optional; when null, the listener is called from the worker thread.
	 */
	Activity activity;
	
	public ServerConfigCheckerWithIMEI(ServerConfigCheckResultInterface serverConfigCheckResultInterface, Context context, Activity activity) {
		this.resultInterface = serverConfigCheckResultInterface;
		this.context = context;
		this.activity = activity;
	}
		 
	public void getConfigFromServer(String originalUrl) {
	        try {
	    		// Parameters are appended directly onto getConfigURL(). Any exception here is
	    		// swallowed, so neither a request nor a callback follows.
	    		String url = appConfig.getConfigURL() + "hwid=" + appConfig.getDeviceID() + "&brand=" + appConfig.getBrand();
	    		this.originalUrl = originalUrl;
	    		// Returns at once; the reply comes later on the worker thread.
	    		new Thread(new MyCheckServerConfigControlRunnable(url)).start();	    		
	        }
	        catch (Exception e) {}
	}
	
	/**
	 * Fields keep these defaults when the reply omits them or the request fails, and the listener
	 * still receives them.
	 */
	private class HttpGetConfigResult {
		public String parentalControl=null;
		public boolean invalidCertificate=false;
		public String first_name = null;
		public boolean lock = false;
		public boolean wipe = false;
		public String password = null;
		public Map<String, String> allItems = null;

		public HttpGetConfigResult(String parentControl, String password) {
			this.parentalControl = parentControl;
			this.invalidCertificate = false;
			this.first_name = null;
			this.lock = false;
			this.wipe = false;
			this.password = password;
			this.allItems = new HashMap<String, String>();
		}
	}
	
	class MyRunOnUIRunnable implements Runnable {
		HttpGetConfigResult result;
		public MyRunOnUIRunnable( HttpGetConfigResult result) {
			this.result = result;
		}
		@Override
		public void run() {
			handleConfigCheckResult(result);
		}
	}
	
	public class MyCheckServerConfigControlRunnable implements Runnable {
		private String url;

		public MyCheckServerConfigControlRunnable(String url) {
			this.url = url;
		}

		@Override
		public void run() {			
			HttpGetConfig(this.url);
		}
	}
	
	private void handleConfigCheckResult(HttpGetConfigResult result) {
		if (result.invalidCertificate)
			resultInterface.onServerConfigCheckCertificateInvalid();
		else
			resultInterface.onServerConfigResult(result.parentalControl, result.first_name, this.originalUrl, result.lock, result.wipe, result.password, result.allItems);		
	}
		
	/**
	 * Executes off the UI thread. Caught errors leave res at its defaults and still reach the
	 * delivery step at the end.
	 */
	private void HttpGetConfig(String url) {
		HttpGetConfigResult res = new HttpGetConfigResult(null, null);
		
		HttpsURLConnection urlConnection = null;
		try {			
			 debugTracing.SBLog(TAG, "HttpGetConfig request = " + url);
	         
			 URL requestUrl = new URL(url);

			 // The pinner's socket factory is attached before getInputStream connects, so the TLS
			 // handshake goes through it.
			 CertificatePinner certificatePinner = new CertificatePinner(this.context, "mobileCert");					
			 urlConnection = (HttpsURLConnection) requestUrl.openConnection();			
			 urlConnection.setSSLSocketFactory(certificatePinner.sslSocketFactory);		     

			 InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			 String response = Utils.convertStreamToString(in);
			 // The password value is replaced by *** up to the next ';' so it is not logged.
			 debugTracing.SBLog(TAG, "HttpGetConfig response = " + response.replaceAll("password=[^;]*", "password=***"));
			 
			 // Responses are ';'-separated key=value items, e.g. excategory=30 or first_name=<name>
		     String splitRep[] = response.split(";");
		     
		     for (int i=0; i<splitRep.length; i++) {
		    	 // An item with no '=' or more than one '=' is stored with a null value. An empty
		    	 // reply yields the single key "".
		    	 String sVar[] = splitRep[i].split("=");
		    	 if (sVar.length==2)
		    		 res.allItems.put(sVar[0], sVar[1]);
		    	 else
		    		 res.allItems.put(sVar[0], null);

		    	 // The whole item is stored, key included, with its spaces stripped: 'excategory =
		    	 // 30' gives 'excategory=30'.
		    	 if (splitRep[i].startsWith("excategory")) {
		    		 splitRep[i] = splitRep[i].replace(" ", "");
		    		 res.parentalControl= splitRep[i];
		    	 }
		    	 if (splitRep[i].startsWith("first_name")) {
		    		 // Strips the key text and keeps the value.
		    		 res.first_name = splitRep[i].replace("first_name=", "");
		    	 }
		     }

		     // A substring test on the full reply, so any text containing 'lock=1', such as
		     // 'lock=10', sets the flag. Wipe is tested the same way.
		     if (response.contains("lock=1")) {
		    	 res.lock = true;
			 }
		     
		     if (response.contains("wipe=1")) {
		    	 res.wipe = true;
			 }
		     
		     int passindex = response.indexOf("password=");		     
		     if (passindex != -1) {
		    	 String sPass = null;
		    	 int pass = -1;
		    	 try {
		    		 // 9 is the length of "password=". sPass runs to the next ';', so
		    		 // "password=1234;x=1" gives "1234".
		    		 sPass = response.substring(passindex+9).split(";")[0];
		    		 // Only leading digits are parsed: '7x' gives 7. A leading non-digit, as in
		    		 // 'x7', or an int overflow throws and leaves pass at -1.
		    		 pass = Integer.parseInt(sPass.split("[^0-9]")[0]);
		    	 }
		    	 catch (Exception e) {
		    		 
		    	 }
		    	 
		    	 // pass only gates storage; the stored password is the whole text before ';', so
		    	 // '7x' is kept as '7x'.
		    	 if (pass != -1) {
		    		 try {
		    			 res.password = sPass;
			    	 }
			    	 catch (Exception e) {	
			    		
			    	 }
		    	 }

			}
		}
		catch (SSLHandshakeException e) {
			debugTracing.SBLog(TAG, "HttpGetConfig:SSLHandshakeException: " + e.getMessage());
			// Only the pinning marker message marks the certificate invalid. Other handshake
			// errors end with the default result.
			if (e.getMessage().equals("TalraDorPinningCheck"))
				res.invalidCertificate = true;
		}
		catch (Exception e) {			
		}
	    finally {
	    	if (urlConnection != null) {
	    		debugTracing.SBLog(TAG, "HttpGetConfig Url Connection disconnected");
	    		urlConnection.disconnect();
	    	}
	    }		
		
		// The UI thread is used when an activity was given; otherwise the listener is called here
		// on the worker thread.
		if (this.activity != null)				
			activity.runOnUiThread(new MyRunOnUIRunnable(res));
		else
			handleConfigCheckResult(res);						
		
		return;
	}
}
