/*
 * Declares the device deregistration view and presenter: logout sends key-value data over the
 * given TLS socket factory and trust manager, and the view is told of success, an error code,
 * extra data or an invalid certificate.
 */
package com.talrador.mobilesecurity.register

import com.talrador.mobilesecurity.design.BasePresenter
import com.talrador.mobilesecurity.design.BaseView

import java.util.HashMap

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface DeRegistrationContract {
    interface View : BaseView<DeRegistrationContract.Presenter> {
        fun onDeRegistrationFailed(errorCode: Int)
        fun onDeRegistrationSuccess()
        fun onCertificateInvalid()
        fun onDeRegistrationFailed(errorCode: Int, data: String)
    }

    interface Presenter : BasePresenter {
        fun logout(data: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager)
    }

}
