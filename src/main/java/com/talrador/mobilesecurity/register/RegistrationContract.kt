/*
 * Declares the registration view and presenter. The presenter offers three ways to log in, and the
 * view receives success, server failures, certificate and validation outcomes.
 */
package com.talrador.mobilesecurity.register

import com.talrador.mobilesecurity.design.BasePresenter
import com.talrador.mobilesecurity.design.BaseView
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds

import io.reactivex.Scheduler

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface RegistrationContract {

    interface View : BaseView<Presenter> {
        fun onRegistrationFailed(errorCode: Int)
        fun onRegistrationSuccess()
        fun onCertificateInvalid()
        fun onRegistrationFailed(errorCode: Int, data: String)
        /**
         * The reason code comes from a credential check that runs before any request is sent.
         */
        fun onRegistrationValidationFailed(reasonCode: Int)
    }

    interface Presenter : BasePresenter {
        /**
         * The caller picks the threads that run the request and report its result, and the stored
         * TLS settings are used.
         */
        fun login(creds: RegistrationCreds, processScheduler: Scheduler, androidScheduler: Scheduler)
        /**
         * deviceId and deviceLable are sent with the registration as extra parameters.
         */
        fun login(creds: RegistrationCreds, deviceId: String, deviceLable: String, socketFactory: SSLSocketFactory, tm: X509TrustManager)
        fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager)
    }

}
