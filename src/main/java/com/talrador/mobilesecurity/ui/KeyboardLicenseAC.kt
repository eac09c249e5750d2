/*
 * Hosts the keyboard license screen the same way as the information screen: the toolbar becomes
 * the action bar with a generic back icon and no title, and one KeyboardLicenseFragment goes into
 * mainFragmentLayout under the tag license_frag.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.framework.MSBaseActivity

open class KeyboardLicenseAC : MSBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.my_toolbar).visibility = View.VISIBLE

        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.genericbackbtn)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Insert our license fragment
        var frag = supportFragmentManager.findFragmentByTag("license_frag")
        // A restored fragment found by its tag is reused rather than duplicated, so rotation
        // leaves one license fragment in the container.
        if (frag == null) {
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            frag = KeyboardLicenseFragment()
            supportFragmentManager.beginTransaction()
                    .add(R.id.mainFragmentLayout, frag, "license_frag")
                    .commitAllowingStateLoss();
        } else {
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            supportFragmentManager.beginTransaction()
                    .replace(R.id.mainFragmentLayout, frag, "license_frag")
                    .commitAllowingStateLoss();
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // Unlike the information screen, the header is hidden after every resume with no config
        // check, and the footer is left as it is.
        hideHeader()
    }

}
