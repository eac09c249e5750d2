/*
 * Registration presenter that checks credentials with RegistrationStyle7Validator and sends member
 * id, device label and email. The remaining flow comes from BaseRegistrationPresenter.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.validator.RegistrationStyle7Validator

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class RegistrationStyle7Presenter(
    registrationView: RegistrationContract.View,
    appConfig: AppConfig,
    androidSystem: System) :
    BaseRegistrationPresenter(registrationView, appConfig, androidSystem) {

    override fun getMapFromLoginCredentials(
        creds: RegistrationCreds): MutableMap<String, String> {
        val map= HashMap<String, String>()

        var memberIdOrCode=""
        // Either branch leaves memberIdOrCode equal to creds.memberIdOrCode.
        if(!creds.memberIdOrCode.endsWith("")){
            memberIdOrCode="${creds.memberIdOrCode}"
        }else{
            memberIdOrCode=creds.memberIdOrCode
        }
        map.put("member_id",memberIdOrCode)
        map.put("phone_label",creds.deviceName)
        map.put("email",creds.emailId)
        return map
    }

    /**
     * Stores the TLS settings in inherited fields, then passes only the credentials and this
     * presenter to the style-7 validator.
     */
    override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        this.mSSLSocketFactory = socketFactory
        this.mTrustManager = tm
        this.mRegistrationValidator=
            RegistrationStyle7Validator(creds)
        this.mRegistrationValidator?.validateCreds(this)
    }

}
