/*
 * Declares the set-config exchange. The presenter sends a config update with a password over the
 * given TLS settings. The view is told of success, a coded failure, an invalid certificate or a
 * failed license check.
 */
package com.talrador.mobilesecurity.getconfig

import com.talrador.mobilesecurity.design.BasePresenter
import com.talrador.mobilesecurity.design.BaseView

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface SetConfigContract {

    interface View : BaseView<Presenter> {

        fun onConfigUpdateSuccess()

        fun onConfigUpdateFailed(errorCode: Int, data: String)

        fun onConfigUpdateFailed(errorCode: Int)

        fun onCertificateInvalid()

        fun onCheckLicenseFailed()
    }


    interface Presenter : BasePresenter {

        fun setConfig(password: String, socketFactory: SSLSocketFactory, tm:X509TrustManager)
    }
}
