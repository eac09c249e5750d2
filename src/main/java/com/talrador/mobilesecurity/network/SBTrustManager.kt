/*
 * Pins TLS connections by accepting a server only when its leaf certificate is byte-for-byte equal
 * to one of two DER certificates in the app assets. The "New" certificate is tried first and the
 * older one second. getSslSocketFactory wraps this class in a TLS context, which NetworkClient's
 * builders take together with the manager itself. A match records success flags in PrefManager,
 * and a miss throws CertificateException, which aborts the handshake. getAcceptedIssuers reports
 * both certificates when they load.
 */
package com.talrador.mobilesecurity.network

import android.content.Context

import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.utils.DebugTracing

import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Trust manager that pins the server certificate to the certificates bundled in the assets
 */
class SBTrustManager(private val mContext: Context, private val mCertName: String) : X509TrustManager {
    private val TAG = "SBTrustManager"

    private var debugTracing: DebugTracing = DebugTracing.getInstance()

    /**
     * Builds a TLS SSLContext whose only trust manager is this instance, with no key managers and
     * default randomness. It returns null if getInstance or init throws, and NetworkClient then
     * keeps default TLS.
     */
    fun getSslSocketFactory() : SSLSocketFactory? {
        var context:SSLContext ?= null
        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, arrayOf<TrustManager>(this), null);
        } catch (exception:Exception) {}

        return if (context != null) context.socketFactory else null
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {

    }

    /**
     * Only chain[0] is compared; intermediates are not looked at, and authType is not used.
     */
    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // Ask the prefmanager to store any potential failure from a TrustManager error
        val prefManager:PrefManager = PrefManager.getInstance(this@SBTrustManager.mContext);

        var serverValidated:Boolean = false;
        var localCert:X509Certificate? = null;

        // With certificate failure simulated, both lookups read assets under this other base name
        // instead of mCertName.
        val certName = if(AppConfig.getInstance().certificateFailureSimulated) "certforSimulation" else mCertName
        var localCertificateExist:Boolean = false;

        // First check using the new certificate
        try {
            val certificateFactory:CertificateFactory = CertificateFactory.getInstance("X.509");
            // For mCertName "server" this opens "serverNew.der"; the fallback below opens
            // "server.der".
            val inputStream = BufferedInputStream(mContext.assets.open("${certName}New.der"));

            try {
                localCert = certificateFactory.generateCertificate(inputStream) as X509Certificate;

                try {
                    inputStream.close();
                } catch (e:Exception) {
                }

            } catch (e:Exception) {
            }

            // Reached only when the asset opened, because a missing file throws from open and
            // leaves the flag false.
            localCertificateExist = true;

        } catch (e:Exception) {
        }

        if (localCertificateExist) {

            // Whole DER encodings are compared, so a certificate differing in any byte fails, even
            // one for the same key.
            val serverCert:ByteArray = chain[0].encoded;
            val localCertBytes = localCert!!.encoded;

            if (Arrays.equals(serverCert, localCertBytes)) {
                debugTracing.SBLog("SBTrustManager", "certificates match: ${certName}New");
                serverValidated = true;
            } else {
                debugTracing.SBLog("SBTrustManager", "certificates NO match ${certName}New");
                serverValidated = false;
            }
        } else {
            debugTracing.SBLog("SBTrustManager", "no local certificate: ${certName}New");
            serverValidated = false;
        }

        // The older asset is consulted only when the new one did not match, so matching either
        // file is enough.
        if(!serverValidated) {
            // Second check using the old certificates
            localCertificateExist = false;

            try {
                val certificateFactory:CertificateFactory = CertificateFactory.getInstance("X.509");
                val inputStream = BufferedInputStream(mContext.assets.open("${certName}.der"));

                try {
                    localCert = certificateFactory.generateCertificate(inputStream) as X509Certificate;
                    inputStream.close();
                } catch (e:Exception) {
                }

                localCertificateExist = true;

            } catch (e:Exception) {
            }



            if (localCertificateExist) {

                val serverCert:ByteArray = chain[0].encoded;
                val localCertBytes = localCert!!.encoded;

                if (!Arrays.equals(serverCert, localCertBytes)) {
                    debugTracing.SBLog("SBTrustManager", "certificates NO match $certName");
                    serverValidated = false;
                } else {
                    debugTracing.SBLog("SBTrustManager", "certificates match: $certName");
                    serverValidated = true;
                }
            } else {
                debugTracing.SBLog("SBTrustManager", "no local certificate: $certName");
            }

        }

        // Success sets mobileCertOk and clears any earlier ignored-failure flag on every match.
        if(serverValidated) {
            // Save that we have successfully validated a certificate
            prefManager.mobileCertOk = true
            prefManager.certificateFailureIgnored = false
        } else {
            // An unpinned certificate is refused, even where the user once ignored a failure
            throw CertificateException("TalraDorPinningCheck");
        }
    }

    /**
     * Always uses mCertName, ignoring the simulation flag, and returns the new certificate before
     * the old one, only when both load.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {

        try {
            val certificateFactory:CertificateFactory = CertificateFactory.getInstance("X.509");

            val newInputStream:InputStream?;
            val oldInputStream:InputStream?;

            var newCert:X509Certificate? = null;
            var oldCert:X509Certificate? = null;

            newInputStream = BufferedInputStream(mContext.assets.open("${mCertName}New.der"));
            newCert = certificateFactory.generateCertificate(newInputStream) as X509Certificate;
            newInputStream.close();


            oldInputStream = BufferedInputStream(mContext.assets.open("${mCertName}.der"));
            oldCert = certificateFactory.generateCertificate(oldInputStream) as X509Certificate;
            oldInputStream.close();

            return arrayOf(newCert!!, oldCert!!);
        } catch (e:FileNotFoundException) {
            debugTracing.SBLog(TAG, "File not found: ${e.message}");
        } catch (e:Exception) {
            debugTracing.SBLog(TAG, "Exception: ${e.message}");
        }

        // An empty array results when either asset is missing or fails to parse.
        return arrayOf();
    }
}
