/*
 * Registration presenter that checks credentials with RegistrationStyle8Validator. It builds the
 * same two-field map as the style-2 presenter; the remaining flow comes from
 * BaseRegistrationPresenter.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.validator.RegistrationStyle8Validator

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class RegistrationStyle8Presenter(registrationView: RegistrationContract.View,
                                  appConfig: AppConfig,
                                  androidSystem: System) :
    BaseRegistrationPresenter(registrationView, appConfig, androidSystem) {
    override fun getMapFromLoginCredentials(
        creds: RegistrationCreds): MutableMap<String, String> {
        val map= HashMap<String, String>()

        map.put("member_id",creds.emailId)
        map.put("activation_code",creds.memberIdOrCode)
        return map
    }

    /**
     * Stores the TLS settings in inherited fields, then passes only the credentials and this
     * presenter to the style-8 validator.
     */
    override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        this.mSSLSocketFactory = socketFactory
        this.mTrustManager = tm
        this.mRegistrationValidator=
            RegistrationStyle8Validator(creds)
        this.mRegistrationValidator?.validateCreds(this)
    }


}
