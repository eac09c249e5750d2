/*
 * Extends the library browser activity. It shows the toolbar as the action bar with a custom back
 * icon and no title, and applies the brand status bar colour when dynamic branding is enabled.
 * Pressing home closes the activity with RESULT_OK.
 */
package com.talrador.mobilesecurity.ui

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.TalraDor.securebrowserlibv2.BrowserAC
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.config.AppConfig

class SecureBrowserAC : BrowserAC() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.my_toolbar).visibility = View.VISIBLE

        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))

        supportActionBar?.setHomeAsUpIndicator(R.drawable.securebrowserbackbtn)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        if(AppConfig.instance.dynamicBrandEnabled){
            setStatusBarColour(this);
        }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // Home returns RESULT_OK with no data intent and closes; other items go to the base
            // class.
            android.R.id.home -> {
                setResult(Activity.RESULT_OK,null)
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }
}
