/*
 * Sets up the toolbar and hides the header, then clears the DMS notification state when the config
 * enables it and a non-empty url arrived. It then adds an UnSecureWebViewFragment under the tag
 * "webview_frag", or reattaches one restored under that tag, and passes it the same bundle either
 * way. The header is hidden once in onCreate, while the footer is hidden again on every resume.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.dms.HermesRepo
import com.talrador.mobilesecurity.framework.MSBaseActivity

/**
 * Shows a plain web page in UnSecureWebViewFragment, passing along the "url" and "evault" intent
 * extras.
 */
open class UnSecureWebViewAC :  MSBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.my_toolbar).visibility = View.VISIBLE
        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.securebrowserbackbtn)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        this.hideHeader();

        //getting url
        val url = intent.getStringExtra("url")
        // A missing "evault" extra counts as false.
        val isEvault = intent.getBooleanExtra("evault", false)
        val bundle =  Bundle()
        bundle.putString("url", url)
        bundle.putBoolean("evault", isEvault)
        // Both conditions must hold: for example, with showDMSNotification true and url "" nothing
        // is reset. When they hold, the local count goes to 0, the server count is reset and the
        // notifications are cleared.
        if(AppConfig.getInstance().showDMSNotification){
            if(!url.isNullOrEmpty()){
                PrefManager.getInstance(this).dmsNotificationCount = 0
                resetNotificationOnServer()
                val notificationManagerCompat = NotificationManagerCompat.from(this);
                // cancelAll removes every notification this app has posted, not only the DMS ones.
                notificationManagerCompat.cancelAll()
            }
        }

        val mFrag = supportFragmentManager.findFragmentByTag("webview_frag")
        //reuse the existing fragment if there is one, otherwise create it
        if(mFrag == null){
            Log.d("FRAGMENT","Frag is null, createing a new instance")
            val webViewFrag = UnSecureWebViewFragment()
            webViewFrag.arguments = bundle
            supportFragmentManager.beginTransaction().add(R.id.mainFragmentLayout, webViewFrag, "webview_frag").commitAllowingStateLoss()

        }else{
            Log.d("FRAGMENT","Frag is null, replacing a new instance")
            // The reused fragment gets the new bundle, so its onViewCreated reads the url from the
            // current intent.
            mFrag.arguments = bundle
            supportFragmentManager.beginTransaction().replace(R.id.mainFragmentLayout, mFrag, "webview_frag").commitAllowingStateLoss()

        }
    }
    private fun resetNotificationOnServer(){
        // The completion lambda is empty, so nothing here acts on the result of the server update.
        HermesRepo.setNotificationCount(this, 0, postSetNotificationCountTask = {
        })
    }
    override fun onPostResume() {
        super.onPostResume()
        this.hideFooter()
    }
}
