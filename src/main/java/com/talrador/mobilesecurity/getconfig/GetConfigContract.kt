/*
 * Declares both sides of the get-config flow. The view receives either the config map or one of
 * four failure callbacks. The presenter starts the fetch either with a TLS socket factory and
 * trust manager or with two schedulers.
 */
package com.talrador.mobilesecurity.getconfig

import com.talrador.mobilesecurity.design.BasePresenter
import com.talrador.mobilesecurity.design.BaseView

import io.reactivex.Scheduler

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface GetConfigContract {

    interface View : BaseView<Presenter> {

        fun onConfigReceived(configDataMap: HashMap<String, String>)

        fun onConfigFailed(errorCode: Int, data: String)

        fun onConfigFailed(errorCode: Int)

        fun onCertificateInvalid()

        fun onCheckLicenseFailed()
    }


    interface Presenter : BasePresenter {
        fun getConfig(processScheduler: Scheduler, androidScheduler: Scheduler)
        fun getConfig(socketFactory: SSLSocketFactory, tm:X509TrustManager)
    }
}
