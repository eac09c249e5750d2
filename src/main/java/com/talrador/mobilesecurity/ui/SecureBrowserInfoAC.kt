/*
 * Extends the library browser info activity and applies the brand status bar colour when dynamic
 * branding is on.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle

import com.TalraDor.securebrowserlibv2.BrowserInfoAC
import com.talrador.mobilesecurity.config.AppConfig

class SecureBrowserInfoAC : BrowserInfoAC() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(AppConfig.instance.dynamicBrandEnabled){
            setStatusBarColour(this);
        }
    }
}
