/*
 * Checks page URLs against a phishing-lookup server and reports phishing hits or pinning failures
 * to a PhishingCheckResultInterface. doPhishCheckWithURLCheck first skips a URL whose whitelist
 * page matches the last whitelist or about: URL recorded in a static field shared by all
 * instances. checkPhishing then builds the lookup URL from configuration and starts a new thread
 * whose runnable makes the pinned HTTPS request. The parsed HttpCheckPhishingResult is handled on
 * the activity's UI thread when an activity is given, or on the worker thread otherwise, and a
 * clean result produces no callback.
 */
package com.TalraDor.secureBrowser;

import android.app.Activity;
import android.content.Context;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.common.CertificatePinner;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/*
 * Class which handles the phishing check on webpage load:
 *  1. check if url has been checked already - if the whitelist page has been shown for it
 *      (not phishing) no need to check again
 *  2. construct a url with the needed url info
 *  3. check the url against phishing check server
 *  4. parse result and pass if phishing url found or not
 */
public class PhishingChecker {
    private static final String TAG = PhishingChecker.class.getSimpleName();
    PhishingCheckResultInterface resultInterface;
    Context context;
    Activity activity;
    AppConfigBase appConfig = AppConfigBase.getInstance();
    DebugTracing debugTracing = DebugTracing.getInstance();

    /**
     * Static, so all checkers share one value: the most recent whitelist-page or about: URL passed
     * to doPhishCheckWithURLCheck.
     */
    private static String whiteListUrl = null;

    public PhishingChecker(PhishingCheckResultInterface resultInterface, Context context, Activity activity) {
        this.resultInterface = resultInterface;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Skips the whitelist comparison and goes straight to the lookup.
     */
    public void doPhishCheck(String checkUrl, String extraParameters) {
        checkPhishing(checkUrl, extraParameters);
    }

    public void doPhishCheckWithURLCheck(String checkUrl, String extraParameters) {

        boolean checkPhishingStatus = true;

        // Such a URL is only recorded here; checkPhishingStatus stays true, so it still reaches
        // checkPhishing below.
        if (checkUrl.startsWith("https://phishcheck.vendor.example/whitelist") || checkUrl.startsWith("about:") ) {
            whiteListUrl = checkUrl;
        }
        else {

            // don't do another phishing query for url that was returned negative result
            if (whiteListUrl != null) {
                String whiteList = null;
                try {
                    // Rebuilds the whitelist address that would be shown for checkUrl. Example:
                    // after the whitelist page for page P has been recorded, loading P itself
                    // gives an equal string, so no new query is sent.
                    whiteList = "https://phishcheck.vendor.example/whitelist" + "?url=" + URLEncoder.encode(checkUrl,"UTF-8");
                } catch (UnsupportedEncodingException e) { }

                if (whiteList.equals(whiteListUrl))
                    checkPhishingStatus = false;
            }
        }

        if (checkPhishingStatus) {
            checkPhishing(checkUrl, extraParameters);
        }
    }

    private void checkPhishing(String checkUrl, String extraParameters) {

        debugTracing.SBLog(TAG, "checkPhishing: "+checkUrl);

        try {
            // no need to check the url if it's our server
            if (checkUrl.startsWith(appConfig.phishLockCheckServerURLPrefix())) {
                debugTracing.SBLog(TAG, "URL prefix matched: " + appConfig.phishLockCheckServerURLPrefix());
                return;
            }

            String encodedRequestUrl = URLEncoder.encode(checkUrl,"UTF-8");

            String checkPhishingURL;

            // Four URL shapes are built here. hwid is added only when the mobile server is used,
            // and non-empty extraParameters are appended after one more "&".
            if ((extraParameters == null) || (extraParameters.isEmpty()))
                if (appConfig.useMobileServerForPhishingCheck()) {
                    checkPhishingURL = appConfig.phishLockCheckURL() + "url=" +
                            encodedRequestUrl + "&hwid=" +  appConfig.getNewDeviceId() + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant();
                } else {
                    checkPhishingURL = appConfig.phishLockCheckURL() + "url=" +
                            encodedRequestUrl + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant();
                }
            else
            if (appConfig.useMobileServerForPhishingCheck())
                checkPhishingURL = appConfig.phishLockCheckURL() + "url=" +
                        encodedRequestUrl + "&hwid=" +  appConfig.getNewDeviceId() + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant()
                        + "&" + extraParameters;
            else
                checkPhishingURL = appConfig.phishLockCheckURL() + "url=" +
                        encodedRequestUrl + "&brand=" + appConfig.phishingCheckBrand() + "&variant=" + appConfig.variant()
                        + "&" + extraParameters;

            // Appended to every shape, after any extra parameters.
            checkPhishingURL += "&toplevel=yes";

            // The request runs on its own thread, so this method returns before any result exists.
            // Any exception while building the URL is swallowed and produces no callback.
            Thread thread = new Thread(new MyCheckPhishingUrlRunnable(checkPhishingURL));
            thread.start();
        } catch (Exception e) {

        }
    }

    public class MyCheckPhishingUrlRunnable implements Runnable {

        private String url;

        public MyCheckPhishingUrlRunnable(String url){
            this.url = url;
        }
        @Override
        public void run() {
            httpCheckPhishing(url);
        }

    }

    public class HttpCheckPhishingResult {

        /**
         * All flags start false, and httpCheckPhishing sets at most one of them on any single
         * path.
         */
        public boolean isPhishingUrl, invalidCertificate, invalidLicense;
        public String alertUrl;

        public HttpCheckPhishingResult(boolean _isPhishingUrl , String _alertUrl){
            isPhishingUrl = _isPhishingUrl;
            alertUrl = _alertUrl;
            invalidCertificate = false;
            invalidLicense = false;
        }
    }

    class MyRunOnUIRunnable implements Runnable {
        HttpCheckPhishingResult result;

        public MyRunOnUIRunnable(HttpCheckPhishingResult _result) {
            result = _result;
        }
        public void run() {
            handlePhishingResult(result);
        }
    }

    /**
     * A certificate failure takes priority. A phishing hit is reported only when it has an alert
     * URL, and every other result leads to no callback.
     */
    private void handlePhishingResult(HttpCheckPhishingResult result) {
        if (result.invalidCertificate) {
            resultInterface.onPhishingCheckCertificateInvalid();
        } else  if (result.isPhishingUrl) {
            if (result.alertUrl != null)
                resultInterface.onPhishingCheckFailed(result.alertUrl);
        } else if (result.invalidLicense) {
        }
    }


    /**
     * Http request to external server to check the url for phishing
     * @param phishLockCheckURL
     */
    private void httpCheckPhishing(String phishLockCheckURL) {

        URL urlRequest = null;
        HttpCheckPhishingResult phishingResult = new HttpCheckPhishingResult(false,null);
        debugTracing.SBLog(TAG, "httpCheckPhishing " + phishLockCheckURL);
        HttpsURLConnection urlConnection = null;
        try {
            urlRequest = new URL(phishLockCheckURL);
            CertificatePinner certPinner;

            // The pinner name follows the same configuration switch that decides whether hwid is
            // put in the query.
            if (appConfig.useMobileServerForPhishingCheck())
                certPinner = new CertificatePinner(context, "mobileCert");
            else
                certPinner = new CertificatePinner(context, "phishLockCert");

            urlConnection = (HttpsURLConnection)urlRequest.openConnection();
            urlConnection.setSSLSocketFactory(certPinner.sslSocketFactory);
            // Opening the connection
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String phishingResultString = Utils.convertStreamToString(in);
            debugTracing.SBLog(TAG, "phishing result = " + phishingResultString);
            // A reply starting with "error" in any case marks the license invalid and is not
            // parsed further.
            if (phishingResultString.toLowerCase().startsWith("error")) {
                phishingResult.invalidLicense = true;
            } else {
                // The reply is split on spaces: a first token "1" means phishing, and the third
                // token is the alert URL. Example: "1 x y" gives alertUrl "y". With fewer than
                // three tokens, the index throws after isPhishingUrl is already set, so the result
                // has no alert URL and produces no callback.
                String[] phishingResultParts = phishingResultString.split(" ");
                if (phishingResultParts[0].equals("1")) {
                    phishingResult.isPhishingUrl = true;
                    phishingResult.alertUrl = phishingResultParts[2];
                }
            }
        }
        catch (SSLHandshakeException sslex) {
            debugTracing.SBLog(TAG,"CheckPhishing:SSLHandshakeException: "+sslex.getMessage());
            // Only a handshake failure with this exact message counts as a certificate problem;
            // any other leaves the clean default result.
            if (sslex.getMessage().equals("TalraDorPinningCheck")) {
                phishingResult.invalidCertificate = true;
            }
        }catch (Exception e) {
            // something wrong with the socket
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        debugTracing.SBLog(TAG, "phishing return result = " + phishingResult);
        // With an activity, the result is handled on its UI thread; without one, the interface is
        // called on this worker thread.
        if (activity != null)
            activity.runOnUiThread(new MyRunOnUIRunnable(phishingResult));
        else
            handlePhishingResult(phishingResult);
    }
}
