/*
 * Registers the device with a licensing server through an AsyncTask and routes the outcome to a
 * LoginHandlerInterface. doRegister starts the task, and httpRegister fetches the reply over a
 * certificate-pinned connection on the background thread and reduces it to an HttpResult.
 * onPostExecute then turns that result into a callback. When the server rejects the request and
 * attaches a list of registered devices, the list is parsed into the static registeredDevices
 * collection before the too-many-devices callback fires, so other code can read it afterwards.
 */
package com.TalraDor.loginUtils;

import android.app.Activity;
import android.os.AsyncTask;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.common.CertificatePinner;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginHandler {

    private static final String TAG = LoginHandler.class.getSimpleName();

    /**
     * Static, so it is shared by every instance. Each constructor call replaces it with a new
     * empty set, which discards devices from earlier attempts.
     */
    public static Collection<Map<String, String>> registeredDevices = null;
    /**
     * Also static, but it is created only while still null, so its contents outlive new
     * LoginHandler instances.
     */
    public static Map<String, String> deviceToReplace = null;
    DebugTracing debugTracing = DebugTracing.getInstance();
    AppConfigBase appConfig = AppConfigBase.getInstance();
    Activity activity;
    LoginHandlerInterface loginHandlerInterface;

    private int failCount = 0;

    public LoginHandler(Activity activity, LoginHandlerInterface loginHandlerInterface){
        registeredDevices = new HashSet<Map<String,String>>();
        if (deviceToReplace == null) {
            deviceToReplace = new HashMap<String,String>();
        }

        this.activity = activity;
        this.loginHandlerInterface = loginHandlerInterface;
    }
    public void doRegister(String url) {
        new httpRegisterBackgroundTask().execute(url);
    }

    private HttpResult httpRegister(String url){
        URL urlRequest = null;
        // Defaults to a failure with error code 0. The caller gets this when the connection or
        // parsing throws, or when the reply starts with neither ok nor error.
        HttpResult registerResult = new HttpResult(false, 0,null);
        debugTracing.SBLog(TAG,"httpRegister request url  = " + url);
        HttpsURLConnection urlConnection = null;
        try {
            urlRequest = new URL(url);
            CertificatePinner certPinner = new CertificatePinner(activity,"mobileCert");
            urlConnection = (HttpsURLConnection)urlRequest.openConnection();
            urlConnection.setSSLSocketFactory(certPinner.sslSocketFactory);
            // Opening the connection
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = Utils.convertStreamToString(in);
            // The lowercased copy is used for matching; the original reply is kept for cutting out
            // the device XML.
            String responseString = response.toLowerCase();

            debugTracing.SBLog(TAG,"httpRegister result = " + responseString);
            // Only the text before the first colon carries the status. Example: the reply "Error
            // 5: <registered>..." gives "error 5", so resultType is "error" and errorCode is 5.
            String result = responseString.split(":")[0];
            Scanner scanRegister = new Scanner(result);
            // An empty status part makes next() throw; the general catch below absorbs it and the
            // default failure is returned.
            String resultType = scanRegister.next();
            if (resultType.equals("error")) {
                registerResult.success = false;
                // A non-numeric token after "error" makes nextInt throw, so errorCode stays 0 and
                // no XML is attached.
                registerResult.errorCode = scanRegister.nextInt();
                registerResult.xmlString = null;
                int registeredTagPosition = responseString.indexOf("<");
                if (registeredTagPosition != -1) {
                    // taken from the reply as sent, so device labels and ids keep their case
                    registerResult.xmlString = response.substring(response.indexOf("<"));
                }
                } else if (resultType.equals("ok")) {
                    registerResult.success = true;
                    registerResult.errorCode = 0;
                    registerResult.xmlString = null;
                }

                scanRegister.close();

        }
        catch (SSLHandshakeException sslex) {
            debugTracing.SBLog(TAG,"httpRegister:SSLHandshakeException: "+sslex.getMessage());
            // Only a handshake failure carrying this exact message is reported as a certificate
            // problem; any other handshake failure returns the plain default failure.
            if (sslex.getMessage().equals("TalraDorPinningCheck")) {
                registerResult.invalidCertificate = true;
            }
        }catch (Exception e) {
            // something wrong with the socket
        } finally {
            if (urlConnection != null) {
                debugTracing.SBLog(TAG, "httpRegister Url Connection disconnected");
                urlConnection.disconnect();
            }
        }

        return registerResult;
    }

    /**
     * Result holder passed from the background thread to onPostExecute; httpRegister sets its
     * fields directly.
     */
    private class HttpResult {
        public boolean success;
        public int errorCode;
        public String xmlString;
        public boolean invalidCertificate;

        public HttpResult(boolean _s, int _c, String _x) {
            success = _s;
            errorCode = _c;
            xmlString = _x;
            invalidCertificate = false;
        }
    }

    private class httpRegisterBackgroundTask extends AsyncTask<String, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(String... params) {
            // Runs on the AsyncTask background thread, which keeps the network call off the UI
            // thread; only the first parameter is used.
            return httpRegister(params[0]);
        }

        @Override
        protected void onPostExecute(HttpResult response) {

            // Runs on the UI thread. A certificate failure wins even over forceLogin; otherwise
            // forceLogin turns any other failure into completion.
            if (response.invalidCertificate) {
                loginHandlerInterface.onRegistrationFailedCertificateFailure();
            } else if (response.success || appConfig.forceLogin) {
                loginHandlerInterface.OnRegistrationCompleted();
            } else {
                // A server error with XML attached may be a device-limit rejection, which is
                // checked next; without XML the server's own code is passed on.
                if (response.xmlString != null) {
                    loginAttemptFailCheckLicenseList(response.errorCode, response.xmlString);
                } else {
                    loginHandlerInterface.onRegistrationAttemptFailed(response.errorCode);
                }
            }
        }
    }

    private void loginAttemptFailCheckLicenseList(int errorCode, String xmlString) {
        boolean maximumDevicesExceeded = false;
        // Cuts out the registered element including its closing tag. Example: with "<registered>"
        // at 10 and "</registered>" at 40, searchEnd becomes 53 and the substring covers
        // characters 10 through 52.
        int searchStart = xmlString.indexOf("<registered>");
        int searchEnd = xmlString.indexOf("</registered>");
        if (searchStart != -1 && searchEnd != -1) {
            maximumDevicesExceeded = true;
            searchEnd += "</registered>".length();
            parseRegisterXML(xmlString.substring(searchStart, searchEnd));
        }

        if (!maximumDevicesExceeded) {
            // Without a complete registered element, the server's code is replaced by
            // LICENSE_PAC_FAILED.
            loginHandlerInterface.onRegistrationAttemptFailed(AppConfigBase.LICENSE_PAC_FAILED);
        }
    }

    private void parseRegisterXML(String xmlString) {
        try {
            String label = null;
            String os = null;
            String version = null;
            String internalID = null;

            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlParser = factory.newPullParser();
            xmlParser.setInput(new StringReader(xmlString));
            int event = xmlParser.getEventType();
            // Walks the pull events. Each phone start tag captures its attributes and clears
            // internalID, and the last text event before the matching end tag becomes the ID. A
            // phone with both a label and text is stored.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if (xmlParser.getName().equals("phone")) {
                            label = xmlParser.getAttributeValue(null, "label");
                            os = xmlParser.getAttributeValue(null, "os");
                            version = xmlParser.getAttributeValue(null, "version");
                            internalID = null;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        internalID = xmlParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if ((xmlParser.getName().equals("phone")) && (label != null) && (internalID != null)) {
                            Map<String, String> currentItemMap = new HashMap<String, String>();
                            currentItemMap.put("label", label);
                            currentItemMap.put("os", os);
                            currentItemMap.put("version", version);
                            currentItemMap.put("internalID", internalID);
                            // Added to a HashSet of maps, so two phones with identical label, os,
                            // version and ID collapse into one entry.
                            registeredDevices.add(currentItemMap);
                        }
                        break;
                }
                event = xmlParser.next();
            }
        } catch (Exception e) {
        }

        // A parse error is swallowed, and devices read before it are kept and still count here. An
        // empty set, meaning no complete phone entry was read, is reported as LICENSE_PAC_FAILED.
        if (registeredDevices.size() > 0) {
                loginHandlerInterface.onRegistrationFailedTooManyDevices();
        } else {
            loginHandlerInterface.onRegistrationAttemptFailed(AppConfigBase.LICENSE_PAC_FAILED);
        }
    }

}
