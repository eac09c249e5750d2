package com.TalraDor.common;

import android.content.Context;

import com.talrador.mobilesecurity.network.SBTrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory pinned to the asset certificate certName (SBTrustManager does the pinning). A pin
 * failure ends the handshake with an SSLHandshakeException whose message is "TalraDorPinningCheck",
 * which is how the callers recognise it.
 */
public class CertificatePinner {
	public SSLSocketFactory sslSocketFactory = null;

	public CertificatePinner(Context context, String certName) {
		final SBTrustManager pinned = new SBTrustManager(context, certName);
		X509TrustManager trustManager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					pinned.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					throw new CertificateException("TalraDorPinningCheck", e);
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return pinned.getAcceptedIssuers();
			}
		};
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustManager }, null);
			sslSocketFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
		}
	}
}
