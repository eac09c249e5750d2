/*
 * Registration presenter that checks credentials with RegistrationStyle9Validator. It sends a
 * SHA-256 digest of the email rather than the email itself; the remaining flow comes from
 * BaseRegistrationPresenter.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.validator.RegistrationStyle9Validator
import com.talrador.mobilesecurity.utils.DigestUtils

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class RegistrationStyle9Presenter(registrationView: RegistrationContract.View,
                                  appConfig: AppConfig,
                                  androidSystem: System) :
    BaseRegistrationPresenter(registrationView, appConfig, androidSystem) {
    override fun getMapFromLoginCredentials(creds: RegistrationCreds): MutableMap<String, String> {
        val map= HashMap<String, String>()

        // If sha256 returns null, member_id is left out and the map holds only activation_code and
        // phone_label. The request still goes ahead.
        var emailID= DigestUtils.sha256(creds.emailId)
        if(emailID!=null){
            map.put("member_id",emailID)
        }
        map.put("activation_code",creds.memberIdOrCode)
        map.put("phone_label",creds.deviceName)
        return map
    }

    /**
     * Stores the TLS settings in inherited fields, then passes only the credentials and this
     * presenter to the style-9 validator.
     */
    override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        this.mSSLSocketFactory = socketFactory
        this.mTrustManager = tm
        this.mRegistrationValidator=
            RegistrationStyle9Validator(creds)
        this.mRegistrationValidator?.validateCreds(this)
    }



}
