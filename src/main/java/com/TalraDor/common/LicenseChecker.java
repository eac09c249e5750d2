/*
 * Builds the check_license query from the configured base URL, device id, brand and SDK level. It
 * sends the query on a background thread over a connection pinned to the mobileCert asset and maps
 * the outcome to one of three Results. handleResult turns that Result into exactly one callback,
 * on the Activity's UI thread when one was passed, else on the worker thread. Each checkLicense
 * call starts its own thread and connection.
 */
package com.TalraDor.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.talrador.mobilesecurity.network.checklicense.CheckLicenseServerResponse;
import com.talrador.mobilesecurity.utils.DebugTracing;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Asks the mobile server (check_license) whether this device holds a licence and reports through
 * LicenseCheckerResultInterface, on the UI thread when an Activity was given. A reply that the
 * app's CheckLicenseServerResponse finds valid is a licence; any other reply or failure is not.
 */
public class LicenseChecker {
	private static final String TAG = LicenseChecker.class.getSimpleName();
	AppConfigBase appConfig = AppConfigBase.getInstance();
	DebugTracing debugTracing = DebugTracing.getInstance();
	LicenseCheckerResultInterface resultInterface;
	Context context;
	Activity activity;

	private enum Result { Success, Fail, CertificateInvalid }

	public LicenseChecker(LicenseCheckerResultInterface resultInterface, Context context, Activity activity) {
		this.resultInterface = resultInterface;
		this.context = context;
		this.activity = activity;
	}

	/**
	 * Returns at once; the request runs on a new thread.
	 */
	public void checkLicense() {
		// The base URL is appended to directly, so it must already end where a parameter can
		// follow, as in "...?"; the result looks like
		// "...?hwid=abc&brand=X&phone_os=ANDROID&phone_version=33".
		final String url = appConfig.checkLicenseURL() + "hwid=" + appConfig.getNewDeviceId() + "&brand=" + appConfig.getBrand()
				+ "&phone_os=ANDROID&phone_version=" + Build.VERSION.SDK_INT;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Result result = httpCheckLicense(url);
				// Without an Activity the callback runs on the worker thread, so a caller that
				// touches views must pass one.
				if (activity != null)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleResult(result);
						}
					});
				else
					handleResult(result);
			}
		}).start();
	}

	private void handleResult(Result result) {
		// Success always reports checkedWithServer as true. Fail covers both a reply that is not
		// valid and any other error.
		if (result == Result.Success)
			resultInterface.onLicenseCheckSuccess(true);
		else if (result == Result.CertificateInvalid)
			resultInterface.onLicenseCheckCertificateInvalid();
		else
			resultInterface.onLicenseCheckFail();
	}

	private Result httpCheckLicense(String url) {
		HttpsURLConnection urlConnection = null;
		try {
			debugTracing.SBLog(TAG, "httpCheckLicense request = " + url);
			urlConnection = (HttpsURLConnection) new URL(url).openConnection();
			urlConnection.setSSLSocketFactory(new CertificatePinner(context, "mobileCert").sslSocketFactory);
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String response = Utils.convertStreamToString(in);
			debugTracing.SBLog(TAG, "httpCheckLicense response = " + response);
			return new CheckLicenseServerResponse(response).isValid() ? Result.Success : Result.Fail;
		} catch (SSLHandshakeException e) {
			debugTracing.SBLog(TAG, "httpCheckLicense:SSLHandshakeException: " + e.getMessage());
			// Only the exact message set by the pinning trust manager counts as a certificate
			// failure. Any other handshake error is reported as a plain failure.
			return "TalraDorPinningCheck".equals(e.getMessage()) ? Result.CertificateInvalid : Result.Fail;
		} catch (Exception e) {
			debugTracing.SBLog(TAG, "httpCheckLicense: " + e);
			return Result.Fail;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
}
