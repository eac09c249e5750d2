/*
 * Sends the device's old and new hardware IDs to a configured update endpoint over a
 * certificate-pinned HTTPS connection, then reports the outcome to a listener. updateHWID builds
 * the full query string from the shared app configuration. It hands that string and a pinner to a
 * task that runs on a new thread, so the call returns before the request is made. The task reads
 * the whole reply and decides success or failure from its text, and the listener is called on that
 * worker thread, not on the caller's.
 */
package com.TalraDor.hwidmigrate;

import android.content.Context;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.common.CertificatePinner;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HWIDUpdater {
    private static final String TAG = HWIDUpdater.class.getSimpleName();

    private DebugTracing debugTracing = DebugTracing.getInstance();
    private AppConfigBase mAppConfig ;
    private Context mContext ;
    private HWIDUpdateListener mUpdateListener;

    public HWIDUpdater(Context context, HWIDUpdateListener listener)
    {
        mContext = context;
        mUpdateListener = listener;
        mAppConfig = AppConfigBase.getInstance();
    }

    public void updateHWID()
    {
        // The configured URL is used as a bare prefix, so it must already end where parameters can
        // follow. For hwid_old_version, the value is left empty when the stored version equals
        // PREVIOUS_HWID_VERSION_ONE; otherwise the constant itself is sent.
        String updateUrl = mAppConfig .updateHardwareIdURL()
                + "hwid_old=" + mAppConfig.getDeviceID()
                + "&hwid_new=" +  mAppConfig.getNewDeviceId()
                + "&hwid_old_version=" + (mAppConfig.getHardwarIdVersion()==AppConfigBase.PREVIOUS_HWID_VERSION_ONE  ? "" : Integer.toString(AppConfigBase.PREVIOUS_HWID_VERSION_ONE))
                + "&hwid_new_version=" + AppConfigBase.CURRENT_HWID_VERSION
                + "&phone_os=" + "ANDROID"
                + "&brand=" + mAppConfig.getDynamicBrand();

        CertificatePinner certPinner = new CertificatePinner(mContext,"mobileCert");
        HWIDUpdateTask updaterTask = new HWIDUpdateTask(updateUrl,certPinner);
        new Thread(updaterTask).start();
    }

    class HWIDUpdateTask implements Runnable {
        private String mUrl;
        CertificatePinner mCertificatePinner;

        HWIDUpdateTask(String url,CertificatePinner certPinner){
            mUrl = url;
            mCertificatePinner = certPinner;
        }

        public void run() {

            URL url = null;
            String result = null;
            HttpsURLConnection urlConnection = null;

            try {
                debugTracing.SBLog(TAG, "httpUpdateHWID request = " + mUrl);

                url = new URL(mUrl);
                urlConnection = (HttpsURLConnection)url.openConnection();
                urlConnection.setSSLSocketFactory(mCertificatePinner.sslSocketFactory);
                // Opening the connection
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // Lowercased so that the later check for "error" matches the word in any case.
                result = Utils.convertStreamToString(in).toLowerCase();

                debugTracing.SBLog(TAG, "httpUpdateHWID result = " + result);

            } catch (MalformedURLException e) {
                // something wrong with the URL
                e.printStackTrace();
            } catch (IOException e) {
                // could not read response body
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // A null result means the request or the read threw. A reply containing "error"
            // anywhere counts as failure, and any other non-null reply counts as success.
            if ((result == null ) || (result.contains("error")))
            {
                mUpdateListener.onHWIDMigrationFail();
            }else {
                mUpdateListener.onHWIDMigrationSuccess();
            }

        }
    }
}
