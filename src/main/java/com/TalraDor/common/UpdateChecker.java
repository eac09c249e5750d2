/*
 * Asks the update server whether this app version needs updating and reports the answer to an
 * UpdateCheckResultInterface. updateCheck starts a thread that runs httpUpdateCheck.
 * httpUpdateCheck posts an XML update-check request through a pinned HTTPS connection and maps the
 * reply to an UpdateCheckResult. handleUpdateResult then turns that value into exactly one
 * listener call, on the activity's UI thread when one was given and on the worker thread
 * otherwise.
 */
package com.TalraDor.common;

import com.talrador.mobilesecurity.utils.DebugTracing;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.TalraDor.appConfiguration.AppConfigBase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class UpdateChecker {
	AppConfigBase appConfig = AppConfigBase.getInstance();
	DebugTracing debugTracing = DebugTracing.getInstance();
	UpdateCheckResultInterface updateCheckResultInterface;
	Context context;
	/**
	 * May be null; the result is then handled on the worker thread.
	 */
	Activity activity;

	public enum UpdateCheckResult {
		UpdateNoUpdateNeeded,
		UpdateRecommended,
		UpdateMandatory,
		UpdateCertificateInvalid
	}
	
	public UpdateChecker( UpdateCheckResultInterface updateCheckResultInterface, Context context, Activity activity ) {
		this.updateCheckResultInterface = updateCheckResultInterface;	
		this.context = context;
		this.activity = activity;
	}
	
	/**
	 * Returns immediately, and the listener is called once the request finishes.
	 */
	public void updateCheck() {
		new Thread(new MyCheckUpdateRunnable()).start();			
	}	
		
	class MyRunOnUIRunnable implements Runnable {
		UpdateCheckResult result;
		public MyRunOnUIRunnable( UpdateCheckResult result) {
			this.result = result;
		}
		@Override
		public void run() {
			handleUpdateResult(result);
		}
	}
	
	public class MyCheckUpdateRunnable implements Runnable {
		public MyCheckUpdateRunnable() {
		}

		@Override
		public void run() {
			httpUpdateCheck();
		}
	}
	
	private void handleUpdateResult(UpdateCheckResult result) {
			// UpdateMandatory falls to the final else. onUpdateNoUpdateNeeded is always passed
			// true from here.
			if (result == UpdateCheckResult.UpdateNoUpdateNeeded)
				updateCheckResultInterface.onUpdateNoUpdateNeeded(true);
			else if (result == UpdateCheckResult.UpdateRecommended)
				updateCheckResultInterface.onUpdateRecommended();
			else if (result == UpdateCheckResult.UpdateCertificateInvalid)
				updateCheckResultInterface.onUpdateCertificateInvalid();
			else
				updateCheckResultInterface.onUpdateMandatory();	
	}
	
	
	public class HttpResult {
    	public boolean success;
    	public int errorCode;
    	public boolean invalidCertificate;
    	public HttpResult(boolean success, int errorCode) {
    		this.success = success; this.errorCode = errorCode;
    		this.invalidCertificate = false;
    	}
    }	
	
	private void httpUpdateCheck() {
		HttpsURLConnection urlConnection=null;

    	// Stays the result for any failure other than a pinning failure, so network or parse
    	// errors read as no update needed.
    	UpdateCheckResult result = UpdateCheckResult.UpdateNoUpdateNeeded;

    	try {			
            URL url = new URL(appConfig.updateCheckUrl());
			// Pins against "updateCert", not the "mobileCert" used for config requests.
			CertificatePinner certificatePinner = new CertificatePinner(this.context, "updateCert");
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setSSLSocketFactory(certificatePinner.sslSocketFactory);	               

            // The request names the OS as Android with the SDK level, plus the app id and version
            // from AppConfigBase.
            String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><o:gupdate xmlns:o=\"http://www.google.com/update2/request\" protocol=\"2.0\">";
            body += "<o:os platform=\"ANDROID\" version=\"" + Build.VERSION.SDK_INT + "\" sp=\"\"/>";
            body += "<o:app appid=\"" + appConfig.uniqueOhamaAppID() + "\" version=\"" + appConfig.appVersion() + "\">";
            body += "<o:updatecheck tag=\"\"/></o:app></o:gupdate>";
            
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            // The fixed length must equal the bytes actually written. Both getBytes and
            // PrintWriter use the default charset, so the counts match.
            urlConnection.setFixedLengthStreamingMode(body.getBytes().length);

            urlConnection.setRequestProperty("Content-Type", "text/xml");
            
            // Closing the writer finishes the request body before the reply is read.
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(body);
            out.close();
            
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String updateCheckResponse = Utils.convertStreamToString(in);
            // Lowercased so that, for example, 'MANDATORY' also matches.
            updateCheckResponse = updateCheckResponse.toLowerCase();
            debugTracing.SBLog("ALEX", "updateCheck result = " + updateCheckResponse);
            
            // Mandatory is tested first, so a reply containing both words counts as mandatory.
            // Either word may appear anywhere in the reply text.
            if (updateCheckResponse.contains("mandatory"))
            	result = UpdateCheckResult.UpdateMandatory;
            else if (updateCheckResponse.contains("recommended"))
            	result = UpdateCheckResult.UpdateRecommended;
        }
	    catch(SSLHandshakeException e) {
	    	debugTracing.SBLog("ALEX", "UpdateCheck:SSLHandshakeException: " + e.getMessage());
			// Only the pinning marker message yields UpdateCertificateInvalid. Other handshake
			// failures keep the default.
			if (e.getMessage().equals("TalraDorPinningCheck"))
				result = UpdateCheckResult.UpdateCertificateInvalid;
	    }        
	    catch( Exception e) {
	    }	
	    finally {
	    	if (urlConnection != null) {
	    		urlConnection.disconnect();
	    	}
	    }		
    	
		// Hands the result to the UI thread when an activity exists; otherwise it is handled
		// directly on the worker thread.
		if (this.activity != null)					
			activity.runOnUiThread(new MyRunOnUIRunnable(result));
		else
			handleUpdateResult(result);
	}
}
