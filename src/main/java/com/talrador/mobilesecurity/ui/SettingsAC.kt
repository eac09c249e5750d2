/*
 * Hosts the settings screens in mainFragmentLayout under a visible toolbar whose Up button uses a
 * custom back icon. onCreate either adds the root SettingsFragment under the tag "settings_frag"
 * or reattaches whatever fragment already holds that tag after the activity is recreated. When a
 * preference names a fragment, the preference library calls onPreferenceStartFragment, which swaps
 * that screen in under the same tag. onPostResume hides the base activity's header and footer on
 * every resume.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.framework.MSBaseActivity

class SettingsAC : MSBaseActivity(), OnPreferenceStartFragmentCallback {
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat?, pref: Preference?): Boolean {
        // The class name comes from the preference's fragment attribute; the !! throws
        // NullPointerException if pref or that name is null. The manager's FragmentFactory builds
        // the screen with the activity's class loader.
        val fragment: Fragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref?.fragment!!
        )
        // Links the new screen to the calling preference fragment with request code 0.
        fragment.setTargetFragment(caller, 0)
        // Reuses the "settings_frag" tag, so onCreate later finds this child screen instead of the
        // root SettingsFragment. The swap is added to the back stack, so Back returns to the
        // parent screen.
        supportFragmentManager.beginTransaction().replace(R.id.mainFragmentLayout, fragment, "settings_frag")
            .addToBackStack(null).commitAllowingStateLoss()
    // Returning true tells the preference library that this method handled the navigation, so the
    // library does nothing further.
    return true;
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.my_toolbar).visibility = View.VISIBLE
        setSupportActionBar(findViewById(R.id.my_toolbar))
        supportActionBar?.setHomeAsUpIndicator(R.drawable.securebrowserbackbtn)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        // After a configuration change the FragmentManager restores its fragments itself, so this
        // lookup can return the restored root or child screen.
        val mFrag = supportFragmentManager.findFragmentByTag("settings_frag")
        //reuse the existing fragment if there is one, otherwise create it
       if(mFrag == null){
           Log.d("FRAGMENT","Frag is null, createing a new instance")
           val settingsFragment = SettingsFragment()
           // commitAllowingStateLoss lets the commit run even after state has been saved, but the
           // change can then be lost if the process is killed.
           supportFragmentManager.beginTransaction().add(R.id.mainFragmentLayout, settingsFragment, "settings_frag").commitAllowingStateLoss()

       }else{
           Log.d("FRAGMENT","Frag is null, replacing a new instance")
           supportFragmentManager.beginTransaction().replace(R.id.mainFragmentLayout, mFrag, "settings_frag").commitAllowingStateLoss()

       }
    }

    override fun onPostResume() {
        super.onPostResume()
        // These MSBaseActivity calls run after every resume, so the header and footer stay hidden
        // on each return to this screen.
        hideHeader()
        hideFooter()
    }


}
