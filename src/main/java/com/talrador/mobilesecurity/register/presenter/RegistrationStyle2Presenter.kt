/*
 * Registration presenter that checks credentials with RegistrationStyle2Validator and sends a
 * two-field request map. The remaining flow comes from BaseRegistrationPresenter.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.validator.RegistrationStyle2Validator

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class RegistrationStyle2Presenter(
    registrationView: RegistrationContract.View,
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
     * The TLS settings are kept in inherited fields, since the validator receives only the
     * credentials and this presenter as its callback.
     */
    override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        this.mSSLSocketFactory = socketFactory
        this.mTrustManager = tm
        this.mRegistrationValidator=
            RegistrationStyle2Validator(creds)
        this.mRegistrationValidator?.validateCreds(this)
    }
}
