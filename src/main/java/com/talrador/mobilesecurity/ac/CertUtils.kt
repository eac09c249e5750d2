package com.talrador.mobilesecurity.ac

import android.content.Context
import android.util.Log

import com.talrador.mobilesecurity.android.PrefManager

import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

object CertUtils {
    private val TAG = CertUtils::class.java.simpleName

    /**
     * Holds a private key and its certificate chain, in the order getCertificateChain returns them
     * (end-entity certificate first). The chain is read through gerCerts.
     */
    class KeyCertPair(val privateKey: PrivateKey, private val certs: Array<X509Certificate>) {
        fun gerCerts(): Array<X509Certificate> = certs
    }

    /**
     * The host's client certificate and key: the PKCS12 file from CertServices (the host's or the
     * default one), opened with the host's stored pass phrase. Null when there is none or it
     * cannot be opened.
     */
    fun loadCertificateAndPrivateKey(context: Context?, host: String?): KeyCertPair? {
        if (context == null || host == null) return null
        return try {
            val input = CertServices.getCertInputStream(context, host) ?: return null
            // A host with no stored pass phrase passes null to both load and getKey.
            val passPhrase = PrefManager.getInstance(context).getPassPhrase(host)?.toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            input.use { keyStore.load(it, passPhrase) }
            // Only the first alias with a key entry is used; entries holding only certificates are
            // skipped. A store with no key entry gives null.
            val alias = keyStore.aliases().toList().firstOrNull { keyStore.isKeyEntry(it) } ?: return null
            val chain = keyStore.getCertificateChain(alias).map { it as X509Certificate }
            KeyCertPair(keyStore.getKey(alias, passPhrase) as PrivateKey, chain.toTypedArray())
        } catch (e: Exception) {
            Log.d(TAG, "No client certificate for $host: $e")
            null
        }
    }
}
