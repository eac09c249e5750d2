/*
 * Hosts SecurityWarningFragment in mainFragmentLayout under the tag secwarn_frag, below a toolbar
 * set up as the action bar with a back icon and no title. On each onCreate it looks up the tagged
 * fragment. It adds a new fragment if none is found, and otherwise puts the found instance back in
 * the container, so a restored fragment is reused instead of duplicated. hideHeader is called
 * after every resume.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.framework.MSBaseActivity

class SecurityWarningAC : MSBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.my_toolbar).visibility = View.VISIBLE

        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))

        supportActionBar?.setHomeAsUpIndicator(R.drawable.securebrowserbackbtn)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        val fragment = supportFragmentManager.findFragmentByTag("secwarn_frag");

        if(fragment==null){
            Log.d("FRAGMENT", "Frag is null, createing a new instance")
            val dynamicFragment = SecurityWarningFragment();
            // commitAllowingStateLoss lets the transaction go through even after state is saved,
            // but the change can be lost on restore.
            supportFragmentManager.beginTransaction()
                .add(R.id.mainFragmentLayout, dynamicFragment, "secwarn_frag")
                .commitAllowingStateLoss();

        }
        else
        {
            Log.d("FRAGMENT", "Frag is null, replacing a new instance")
            supportFragmentManager.beginTransaction()
                .replace(R.id.mainFragmentLayout, fragment,"secwarn_frag")
                .commitAllowingStateLoss();
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        hideHeader();
    }
}
