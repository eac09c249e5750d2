/*
 * Hosts the information screen: after the base activity is created it shows the toolbar as the
 * action bar with a back-arrow icon and no title, then places a single InformationFragment in
 * mainFragmentLayout under the tag info_frag. Header and footer visibility is applied after every
 * resume from AppConfig flags.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.framework.MSBaseActivity

open class InformationAC : MSBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.my_toolbar).visibility = View.VISIBLE

        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.securebrowserbackbtn)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Insert our info fragment
        var frag = supportFragmentManager.findFragmentByTag("info_frag")
        // After a configuration change the fragment manager restores the tagged fragment, so a new
        // one is only created on first launch; commitAllowingStateLoss does not throw if state was
        // already saved.
        if (frag == null) {
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            frag = InformationFragment()
            supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentLayout, frag, "info_frag")
                    .commitAllowingStateLoss();
        } else {
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            supportFragmentManager.beginTransaction()
                    .replace(R.id.mainFragmentLayout, frag, "info_frag")
                    .commitAllowingStateLoss();
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        if (!AppConfig.instance.showAppInfoScreenHeader) {
            hideHeader()
        }
        if (!AppConfig.instance.showAppInfoScreenFooter) {
            hideFooter()
        }
    }

}
