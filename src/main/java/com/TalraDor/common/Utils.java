package com.TalraDor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.StrictMode;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.TalraDor.appConfiguration.AppConfigBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.Callable;

public class Utils {
	private static AppConfigBase appConfig = AppConfigBase.getInstance();
	  	
	
//
// Name: getTimeIntervalFromNowSecs(long fromTime)
// This function will return the time interval (in seconds) between when we call the method
// and the time supplied as the first parameter.
//
	public static long getTimeIntervalFromNowSecs(long fromTime) {
		long currTime = System.currentTimeMillis();
		// Integer division truncates toward zero: 1999 ms gives 1. The result is negative when
		// fromTime lies in the future.
		long timeInterval = (currTime - fromTime)/1000;
		return timeInterval;
	}
	
//
// Name: disableScreenCapture(Window window)
// This API will set or clear the FLAG_SECURE window flag according to the app configuration.
// When screenshot protection is enabled it is not possible to screen capture any of the screens
// in the application; otherwise testers can work with the device as normal and take needed screen shots.
//
	public static void disableScreenCapture(Window window) {
		if (appConfig.isScreenShotProtectionEnabled()) {
			window.setFlags( LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		} else {
			window.clearFlags( LayoutParams.FLAG_SECURE );
		}
	}	
	
	public static void alertMessage(Activity activity, String button, String message,
			final Callable<Void> OKAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog cannot be cancelled, so only the button closes it. Exceptions from OKAction
		// are ignored.
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton(button, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (OKAction != null) 
		        		   try {
		        			   OKAction.call();
		        		   }
		        		   catch (Exception e){
		        			
		        		   }
		           }
		       });		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * Reads the whole stream as UTF-8 and closes it, even when a read fails. A null stream gives
	 * "".
	 */
	public static String convertStreamToString(InputStream stream) throws IOException {

    	if (stream != null) {
    		  Writer writer = new StringWriter();

    		  char[] buffer = new char[1024];
		      try {
		          Reader reader = new BufferedReader(
		                  new InputStreamReader(stream, "UTF-8"));
		          int n;
		          while ((n = reader.read(buffer)) != -1) {
		              writer.write(buffer, 0, n);
		          }
		      } finally {
		    	  stream.close();
		      }
		      return writer.toString();
      	}
      	else {
        	return "";
      	}
      	
    } 
	
	public static String charSequenceToString(CharSequence sequence) {
		// A SpannableString, or any other CharSequence such as a SpannableStringBuilder, is turned
		// into a String.
		return sequence.toString();
	}
	
	/**
	 * Violations on this thread and in the VM are only logged; the app keeps running.
	 */
	public static void enableStrictMode() {
	    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .build());
	    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .build());    	
	}
}
