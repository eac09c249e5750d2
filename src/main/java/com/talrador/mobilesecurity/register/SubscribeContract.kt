/*
 * Declares the subscription view and presenter: subscribe sends key-value data using the given TLS
 * socket factory and trust manager, and the view hears of success, an error code, extra data or a
 * rejected certificate.
 */
package com.talrador.mobilesecurity.register

import com.talrador.mobilesecurity.design.BasePresenter
import com.talrador.mobilesecurity.design.BaseView

import java.util.HashMap

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface SubscribeContract {
    
    interface View : BaseView<Presenter> {
        fun onSubscribeFailed(errorCode: Int)
        fun onSubscribeSuccess()
        fun onCertificateInvalid()
        fun onSubscribeFailed(errorCode: Int, data: String)
    }
    
    interface Presenter : BasePresenter {
        fun subscribe(data: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager)
    }
}
