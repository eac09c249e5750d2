/*
 * Runs device registration: registerPressed checks the form, registerAttempt builds a query URL
 * from it and hands it to an AsyncTask, and httpRegister fetches the reply over a
 * certificate-pinned HTTPS connection and reduces it to an HttpResult. Back on the UI thread,
 * onPostExecute opens a pinning-failure screen, goes on to the browser or service-selection flow,
 * shows an alert, or passes a returned device list to parseRegisterXML. That list fills the static
 * registeredDevices and opens the device deletion screen; when that screen returns and
 * deviceToReplace is non-empty, registerAndReplaceAttempt resends the request naming the device to
 * drop.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.appConfiguration.ClassIDList;
import com.TalraDor.common.AndroidSystem;
import com.TalraDor.common.CertificatePinner;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginAC extends AppCompatActivity implements View.OnClickListener {

	DebugTracing debugTracing = DebugTracing.getInstance();
	AppConfigBase appConfig = AppConfigBase.getInstance();
	ClassIntentListBase intentList = ClassIntentListBase.getInstance();
	private Button registerButton;
	private int failCount = 0;
	public EditText membershipNumber;
	public EditText userDeviceName;
	public DatePicker dateOfBirthPicker;
	/**
	 * Set to this instance in the constructor so the inner task and httpRegister can pass the
	 * activity as a Context.
	 */
	LoginAC loginAC;

	/**
	 * Static, so it outlives the instance; each constructor call replaces it with an empty set,
	 * and parseRegisterXML fills it with maps keyed label, os, version and internalID.
	 */
	public static Collection<Map<String,String>> registeredDevices;
	/**
	 * Unlike registeredDevices, it is created once and kept across instances; onActivityResult
	 * reads its size and registerAndReplaceAttempt reads its internalID and label entries.
	 */
	public static Map<String,String> deviceToReplace;


	public LoginAC() {
		registeredDevices = new HashSet<>();
		if (deviceToReplace == null) {
			deviceToReplace = new HashMap<>();
		}
		loginAC = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: null");
		} else {
			debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: NOT null");
		}
		setContentView(R.layout.activity_main);
		// Only on a fresh start: after recreation the fragment manager restores the existing
		// fragment, and adding another would stack a second form.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment())
					.commit();
		}

		Utils.disableScreenCapture(getWindow());
	}

	public void finish() {
		super.finish();
		// Zero for both animations turns off the closing transition, matching the NO_ANIMATION
		// flag on the screens this class launches.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");

		// The lookups come after super.onStart, by which point the fragment added in onCreate has
		// inflated login_ac into the container, so these views exist.
		registerButton = (Button) findViewById(R.id.registerButton);
		registerButton.setOnClickListener(this);
		membershipNumber = (EditText) findViewById(R.id.membershipNumber);
		userDeviceName = (EditText) findViewById(R.id.userDeviceName);
		dateOfBirthPicker = (DatePicker) findViewById(R.id.dateOfBirthPicker);
	}

	@Override
	protected void onResume() {
		super.onResume();
		debugTracing.SBLog("lifecycle", getClass().toString() + ":onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		debugTracing.SBLog("lifecycle", getClass().toString() + ":onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		debugTracing.SBLog("lifecycle", getClass().toString() + ":onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		debugTracing.SBLog("lifecycle", getClass().toString() + ":onDestroy");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		debugTracing.SBLog("lifecycle", getClass().toString() + ":onRestart");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");

		// resultCode and data are not checked; only the request code and whether the shared map
		// holds entries decide if a replacement request is sent.
		if (requestCode == ClassIDList.ClassID.DeleteRegisteredDeviceAC.ordinal()){
			if (deviceToReplace.size() > 0) {
				registerAndReplaceAttempt();
			}
		}
	}

	/**
	 * Empty body, so the back key does nothing on this screen.
	 */
	public void onBackPressed() {

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.login_ac, container, false);
			return rootView;
		}
	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.registerButton) {
			registerPressed();
		}
	}

	public void registerPressed() {
		String membershipNumberStr = membershipNumber.getText().toString().trim();
		String userDeviceNameStr = URLEncoder.encode(userDeviceName.getText().toString().trim());

		// Checks run in order and stop at the first failure, each showing one alert: network,
		// empty number, empty name, then the digits of the number.
		if (!AndroidSystem.isNetworkConnected(getApplicationContext()))
		{
			Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._NoInternetMessage_), null);
		}
		else if (membershipNumberStr.length() == 0)
		{
			Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._MembershipNumberEmpty_), null);
		}
		else if (userDeviceNameStr.length() == 0)
		{
			Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._PhoneNameEmpty_), null);
		}
		else if (!membershipNumberStr.endsWith(appConfig.membershipNumberSuffix()))
		{
			// membership number without the suffix: proceed if it is numeric
			if (!membershipNumberStr.matches("[0-9]+"))
			{
				Utils.alertMessage(this, getString(R.string._OKText_),
						getString(R.string._MembershipNumberParseWarning_), null);
			}
			else
			{
				registerAttempt();
			}

		}
		// membership number with the suffix: the part before it must be numeric
		else if (membershipNumberStr.endsWith(appConfig.membershipNumberSuffix()))
		{
			// With a suffix "-m", "1234-m" has length 6, so positionSuffix is 4 and the purged
			// part "1234" passes; "-m" alone leaves "", which fails [0-9]+.
			int positionSuffix = membershipNumberStr.length() - appConfig.membershipNumberSuffix().length();
			String membershipNumberPurged = membershipNumberStr.substring(0, positionSuffix);

			if (!membershipNumberPurged.matches("[0-9]+"))
			{
				Utils.alertMessage(this, getString(R.string._OKText_),
						getString(R.string._MembershipNumberParseWarning_), null);
			}
			else
			{
				registerAttempt();
			}
		}
		else
		{
			if (!membershipNumberStr.matches("[0-9]+"))
			{
				Utils.alertMessage(this, getString(R.string._OKText_),
						getString(R.string._MembershipNumberParseWarning_), null);
			}
			else
			{
				registerAttempt();
			}
		}
	}

	/**
	 * Runs httpRegister off the UI thread using only urls[0]; onPostExecute runs back on the UI
	 * thread, where views and activity launches are handled.
	 */
	private class httpRegisterBackgroundTask extends AsyncTask<String, Void, HttpResult> {
		protected HttpResult doInBackground(String ... urls) {
			return httpRegister(urls[0]);
		}

		protected void onPostExecute(HttpResult result) {
			// Checked in priority order: a pinning failure wins over everything, then success,
			// then a reply with XML, then a plain error.
			if (result.invalidCertificate) {
				Intent intent = intentList.getClassIntent(loginAC, ClassIDList.ClassID.CertificatePinningFatalAC);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, ClassIDList.ClassID.CertificatePinningFatalAC.ordinal());
			} else if (result.success || appConfig.forceLogin) {
				loginAttemptSuccess();
			} else if (result.xmlString != null) {
				loginAttemptFailCheckLicenseList(result.errorCode, result.xmlString);
			} else {
				loginAttemptFail(result.errorCode);
			}
		}
	}

	/**
	 * Starts as a failure with code 0 and no XML; httpRegister changes fields only for a
	 * recognised reply or a pinning failure.
	 */
	private class HttpResult {
		public boolean success;
		public int errorCode;
		public String xmlString;
		public boolean invalidCertificate;

		public HttpResult (boolean success, int errorCode, String xmlString) {
			this.success = success;
			this.errorCode = errorCode;
			this.xmlString = xmlString;
			this.invalidCertificate = false;
		}
	}

	public void registerAttempt() {
		membershipNumber.requestFocus();
		// Stays disabled until loginAttemptSuccess, loginAttemptFail or
		// loginAttemptFailCheckLicenseList re-enables it, so a second tap cannot send a parallel
		// request.
		registerButton.setEnabled(false);

		String membershipNumberStr = membershipNumber.getText().toString().trim();
		// The server gets the suffixed form: with suffix "-m", "1234" becomes "1234-m" and
		// "1234-m" is left as is.
		if ((appConfig.membershipNumberSuffix() != null) && (!membershipNumberStr.endsWith(appConfig.membershipNumberSuffix())))
		{
			membershipNumberStr += appConfig.membershipNumberSuffix();
		}
		String userDeviceNameStr = URLEncoder.encode(userDeviceName.getText().toString().trim());
		// DatePicker months count from 0, hence the + 1: month index 0 becomes "01", and %04d and
		// %02d zero-pad each part to fixed width.
		String dateOfBirth = String.format("%04d-%02d-%02d", dateOfBirthPicker.getYear(), dateOfBirthPicker.getMonth() + 1, dateOfBirthPicker.getDayOfMonth()).trim();

		// Parameters are appended straight after registrationURL(), so that value has to end where
		// a query string can begin.
		String registerURLStr = appConfig.registrationURL() + "member_id=" + membershipNumberStr +
				"&hwid=" + appConfig.getDeviceID() + "&phone_os=ANDROID" + "&phone_version=" +
				android.os.Build.VERSION.SDK_INT + "&dob=" + dateOfBirth +
				"&phone_label=" + userDeviceNameStr + "&brand=" + appConfig.getBrand();
		new httpRegisterBackgroundTask().execute(registerURLStr);
	}

	/**
	 * Sends the registerAttempt request plus deletee_id and deletee_label, taken from
	 * deviceToReplace under the internalID and label keys that parseRegisterXML writes; it does
	 * not move focus.
	 */
	private void registerAndReplaceAttempt() {
		registerButton.setEnabled(false);

		String membershipNumberStr = membershipNumber.getText().toString().trim();
		if ((appConfig.membershipNumberSuffix() != null) && (!membershipNumberStr.endsWith(appConfig.membershipNumberSuffix())))
		{
			membershipNumberStr += appConfig.membershipNumberSuffix();
		}
		String userDeviceNameStr = URLEncoder.encode(userDeviceName.getText().toString().trim());
		String dateOfBirth = String.format("%04d-%02d-%02d", dateOfBirthPicker.getYear(), dateOfBirthPicker.getMonth() + 1, dateOfBirthPicker.getDayOfMonth()).trim();

		String registerURLStr = appConfig.registrationURL() + "member_id=" + membershipNumberStr +
				"&hwid=" + appConfig.getDeviceID() + "&phone_os=ANDROID" + "&phone_version=" +
				android.os.Build.VERSION.SDK_INT + "&dob=" + dateOfBirth +
				"&phone_label=" + userDeviceNameStr + "&brand=" + appConfig.getBrand() + "&deletee_id=" + URLEncoder.encode(deviceToReplace.get("internalID")) +
				"&deletee_label=" + URLEncoder.encode(deviceToReplace.get("label"));

		new httpRegisterBackgroundTask().execute(registerURLStr);
	}

	/**
	 * On any exception the default failed result comes back; only an ok or error reply, or the
	 * pinning failure, changes it.
	 */
	private HttpResult httpRegister(String httpURL) {
		HttpsURLConnection myConnection = null;
		HttpResult httpResult = new HttpResult(false, 0, null);

		// the request URL carries the member id and date of birth, so it is not logged
		debugTracing.SBLog("LEE", "httpRegister request sent");

		// Establish certificate pinning
		try {
			URL url = new URL(httpURL);
			CertificatePinner pinner = new CertificatePinner(loginAC, "mobileCert");
			myConnection = (HttpsURLConnection ) url.openConnection();
			// Set before getInputStream, which opens the connection, so the TLS handshake goes
			// through the pinned socket factory.
			myConnection.setSSLSocketFactory(pinner.sslSocketFactory);

			InputStream istream = new BufferedInputStream(myConnection.getInputStream());
			String strReply = Utils.convertStreamToString(istream);
			// Matching uses a lower-cased copy so OK and ok are treated alike; strReply keeps the
			// original case.
			String strResult = strReply.toLowerCase();
			debugTracing.SBLog("LEE", "httpRegister result = " + strResult);

			// Only the text before the first colon is scanned: "ERROR 3: <registered>..." lowers
			// to "error 3: ...", split gives "error 3", next() yields "error" and nextInt() yields
			// 3.
			Scanner scanRegister = new Scanner(strResult.split(":")[0]);
			String errorStr = scanRegister.next();

			if (errorStr.equals("error")) {
				httpResult.success = false;
				httpResult.errorCode = scanRegister.nextInt();
				httpResult.xmlString = null;
				// check whether there is xml string
				int seekXMLPos = strResult.indexOf("<");

				// Everything from the first "<" to the end is kept as the XML payload, so the
				// device list can follow the error code in the same reply. It is taken from the
				// reply as sent, so device labels and ids keep their case.
				if (seekXMLPos != -1) {
					httpResult.xmlString = strReply.substring(strReply.indexOf("<"));
				}
			} else if (errorStr.equals("ok")) {
				httpResult.success = true;
				httpResult.errorCode = 0;
				httpResult.xmlString = null;
			}

			// Any first word other than error or ok leaves the default failure with code 0, which
			// ends up in loginAttemptFail's generic branch.
			scanRegister.close();
		} catch (SSLHandshakeException se) {
			debugTracing.SBLog("LEE", "httpRegister:SSLHandshakeException: " + se.getMessage());
			// Only a handshake failure whose message is exactly "TalraDorPinningCheck" marks the
			// certificate as invalid. Any other handshake failure returns the plain failed result.
			if (se.getMessage().equals("TalraDorPinningCheck")) {
				// Failure - certificate pinning check has failed
				httpResult.invalidCertificate = true;
			}
		}
		catch (Exception ex)
		{
			// Do nothing - the failed result is returned
		}
		finally{
			// Runs on success and on every failure path once openConnection has produced a
			// connection.
			if(myConnection!=null){
				debugTracing.SBLog("LEE", "httpRegister Url Connection disconnected");
				myConnection.disconnect();
			}
		}

		return httpResult;
	}


	private void loginAttemptSuccess() {
		registerButton.setEnabled(true);

		// Service selection is skipped when services are not required
		if(appConfig.servicesRequired())
		{
			// Inside this branch servicesRequired is true, so the test reduces to: not a
			// notification launch, services already selected, and device admin checked; failing
			// any of them opens service selection instead.
			if ((!(appConfig.isNotificationLaunch() && appConfig.servicesRequired())) // Does notification get redirected to service selection page?
					&& (!(appConfig.servicesRequired() && !appConfig.areServicesSelected()))
					&& appConfig.isDeviceAdminManagerChecked())
			{
				if (appConfig.isIntroNeeded()) {
					// The ServicesSE service is started only on this services-required path,
					// before the browser or intro screen.
					startService(intentList.getClassIntent(this, ClassIDList.ClassID.ServicesSE));
					Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.BrowserIntroAC);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("registration", "success");
					startActivityForResult(intent, ClassIDList.ClassID.BrowserIntroAC.ordinal());
				} else {
					startService(intentList.getClassIntent(this, ClassIDList.ClassID.ServicesSE));
					Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.BrowserAC);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("registration", "success");
					startActivityForResult(intent, ClassIDList.ClassID.BrowserAC.ordinal());
				}
			}
			else
			{
				appConfig.servicesSelected(true);
				Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.SelectServicesAC);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, ClassIDList.ClassID.SelectServicesAC.ordinal());
			}
		}
		else
		{
			if (appConfig.isIntroNeeded()) {
				Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.BrowserIntroAC);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("registration", "success");
				startActivityForResult(intent, ClassIDList.ClassID.BrowserIntroAC.ordinal());
			} else {
				Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.BrowserAC);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("registration", "success");
				startActivityForResult(intent, ClassIDList.ClassID.BrowserAC.ordinal());
			}
		}

		// The login screen closes right after whichever screen was launched.
		finish();
	}

	private void loginAttemptFail(int errorResult) {
		registerButton.setEnabled(true);

		switch(errorResult) {
			case AppConfigBase.DUPLICATED_PHONE_LABEL:
				Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._RegisterFailDeviceName_), null);
				break;
			case AppConfigBase.LICENSE_PAC_FAILED:
				Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._RegisterFailDeviceLimitGeneric_), null);
				break;
			default:
				// Only this generic branch counts failures: the first shows message 1, the second
				// and later ones show message 2; the count lives on this instance.
				failCount++;
				if (failCount < 2) {
					Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._RegisterFailGeneric1_), null);
				} else {
					Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._RegisterFailGeneric2_), null);
				}

				break;
		}
	}

	private void loginAttemptFailCheckLicenseList(int errorCode, String stringResult) {
		boolean xmlFound = false;
		registerButton.setEnabled(true);

		// parse xml string to get device list
		int startTag = stringResult.indexOf("<registered>");
		// If either tag is missing, or the reply has no such block, the user sees the device-limit
		// alert instead of a device list.
		int endTag =  stringResult.indexOf("</registered>");

		if(startTag != -1 && endTag != -1) {
			xmlFound = true;
			String xmlString = stringResult.substring(startTag, endTag + 13); // 13 = length of "</registered>"
			parseRegisterXML(xmlString);
		}

		if (!xmlFound) {
			loginAttemptFail(AppConfigBase.LICENSE_PAC_FAILED);
		}
	}

	/**
	 * Pulls phone entries out of the registered block into registeredDevices, then either opens
	 * the deletion screen or reports the device-limit failure.
	 */
	private void parseRegisterXML(String xmlString) {
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlString)); // Set the XML stream to parse from
			int eventType = xpp.getEventType(); // Parse start/end tags and get the event type

			String deviceLabel = null;
			String deviceOS = null;
			String deviceVersion = null;
			String internalID = null;

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						// A phone start tag captures its attributes and clears internalID, so text
						// from an earlier element is not reused.
						if (xpp.getName().equals("phone"))
						{
							deviceLabel = xpp.getAttributeValue(null, "label");
							deviceOS = xpp.getAttributeValue(null, "os");
							deviceVersion = xpp.getAttributeValue(null, "version");
							internalID = null;
						}
						break;
					case XmlPullParser.END_TAG:
						// An entry is added at </phone> only if a label and text were seen: <phone
						// label="A" os="x" version="9">77</phone> gives label A, os x, version 9
						// and internalID 77.
						if ((xpp.getName().equals("phone")) && (deviceLabel != null) && (internalID != null))
						{
							Map<String, String> deviceInfoMap = new HashMap<String, String>();
							deviceInfoMap.put("label", deviceLabel);
							deviceInfoMap.put("os", deviceOS);
							deviceInfoMap.put("version", deviceVersion);
							deviceInfoMap.put("internalID", internalID);
							registeredDevices.add(deviceInfoMap);
						}
						break;
					case XmlPullParser.TEXT:
						// Takes the latest text event, so the id is whatever text came last before
						// the closing phone tag.
						internalID = xpp.getText();
						break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
		}

		// A parse error is swallowed above, so entries read before it are still offered; this
		// request code is the one onActivityResult reacts to.
		if (registeredDevices.size() > 0) {
			Intent regDeviceListIntent = intentList.getClassIntent(this, ClassIDList.ClassID.DeleteRegisteredDeviceAC);
			regDeviceListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(regDeviceListIntent, ClassIDList.ClassID.DeleteRegisteredDeviceAC.ordinal());
		} else {
			loginAttemptFail(AppConfigBase.LICENSE_PAC_FAILED);
		}
	}
}
