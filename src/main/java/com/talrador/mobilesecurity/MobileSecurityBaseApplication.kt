/*
 * Base application that gives the config singleton its context and creates the class intent list
 * at startup. It installs MultiDex before onCreate runs. It also holds a config map in memory and
 * supplies the default dashboard fragment.
 */
package com.talrador.mobilesecurity

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.multidex.MultiDex
import com.talrador.mobilesecurity.config.ClassIntentList
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.ui.DashboardMenuFragment
import java.util.HashMap

open class MobileSecurityBaseApplication : Application() {
    /**
     * Null until saveConfigData is called; the map is stored by reference.
     */
    var configDataMap: HashMap<String, String>? = null

    override fun onCreate() {
        super.onCreate()
        MobileSecurityAppConfig.getInstance().setAppContext(this)
        ClassIntentList.getInstance() // initialise the shared class intent list

    }

    /**
     * Open so that subclasses can supply a different dashboard fragment.
     */
    open fun getDashboardFragment(): Fragment {
        return DashboardMenuFragment()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext, before onCreate, so that classes in secondary dex files
        // can be loaded.
        MultiDex.install(this)
    }

    fun saveConfigData(configData: HashMap<String, String>) {
        configDataMap = configData
    }

    fun getConfigData(): HashMap<String, String>? {
        return configDataMap
    }
}
