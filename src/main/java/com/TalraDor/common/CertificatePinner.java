package com.TalraDor.common;

import android.content.Context;

import com.talrador.mobilesecurity.network.SBTrustManager;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory pinned to the asset certificate certName (SBTrustManager does the pinning). A pin
 * failure ends the handshake with an SSLHandshakeException whose message is "TalraDorPinningCheck",
 * which is how the callers recognise it.
 */
public class CertificatePinner {
	public SSLSocketFactory sslSocketFactory;

	public CertificatePinner(Context context, String certName) {
		// The factory is built here, so every new pinner loads the asset certificate again.
		sslSocketFactory = new SBTrustManager(context, certName).getSslSocketFactory();
	}
}
