/*
 * Holds the credentials under check and the AppConfig instance, both fixed at construction, for
 * subclasses that implement RegistrationValidator's validateCreds.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidator

abstract class BaseRegistrationValidator : RegistrationValidator {

    protected val mRegistrationCreds: RegistrationCreds
    protected val appConfig: AppConfig

    constructor(creds: RegistrationCreds){
        mRegistrationCreds = creds
        appConfig = AppConfig.getInstance()
    }
}
