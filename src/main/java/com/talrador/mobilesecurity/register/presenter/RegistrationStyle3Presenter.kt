/*
 * Registration presenter that checks credentials with RegistrationStyle3Validator and sends member
 * id, device label, email and one-time code. The remaining flow comes from
 * BaseRegistrationPresenter.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.validator.RegistrationStyle3Validator

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class RegistrationStyle3Presenter(
    registrationView: RegistrationContract.View,
    appConfig: AppConfig,
    androidSystem: System
) :
    BaseRegistrationPresenter(registrationView, appConfig, androidSystem) {
    /**
     * Builds a fresh map with four distinct keys on each call, so no entry overwrites another and
     * the caller may modify the result.
     */
    override fun getMapFromLoginCredentials(
        creds: RegistrationCreds
    ): MutableMap<String, String> {
        val map = HashMap<String, String>()

        var memberIdOrCode=""
        // Both branches assign text equal to creds.memberIdOrCode, so member_id always carries
        // that value unchanged.
        if(!creds.memberIdOrCode.endsWith("")){
            memberIdOrCode="${creds.memberIdOrCode}"
        }else{
            memberIdOrCode=creds.memberIdOrCode
        }
        map.put("member_id", memberIdOrCode)
        map.put("phone_label", creds.deviceName)
        map.put("email", creds.emailId)
        map.put("otp", creds.otp)


        return map
    }

    /**
     * Socket factory and trust manager are stored before validation starts. The validator gets
     * only the credentials and this presenter.
     */
    override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        this.mSSLSocketFactory = socketFactory
        this.mTrustManager = tm
        this.mRegistrationValidator =
            RegistrationStyle3Validator(creds)
        this.mRegistrationValidator?.validateCreds(this)
    }

}
