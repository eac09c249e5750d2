/*
 * Tests PrefManager through the application context. reset() clears the stored settings before
 * each test, so every test starts from the defaults. One test stores a config through
 * MSBaseActivity.saveConfigData and reads back the resulting values; the other checks that
 * introShown changes after it is first read.
 */
package com.talrador.mobilesecurity

import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.framework.MSBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefManagerTest {
    private val prefs get() = PrefManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun clearSettings() = prefs.reset()

    @Test
    fun configDataSetsTheStoredFeatureFlags() {
        // The flags travel as JSON in the first_name entry: logout, startUrl and androidConfig's
        // browser, info and playProtect set showLogout, acUrl, showBrowser, showInfo and
        // showPlayProtect.
        val json = """{"logout":true,"startUrl":"https://ac.example","androidConfig":{"browser":false,"info":false,"playProtect":true}}"""
        // The activity is only constructed, not set up, which is enough to call saveConfigData.
        Robolectric.buildActivity(MSBaseActivity::class.java).get()
            .saveConfigData(hashMapOf("member_id" to "M-7", "brand" to "g_other", "first_name" to json))
        assertEquals("M-7", prefs.memberId)
        assertEquals("g_other", prefs.dynamicBrandId)
        assertTrue(prefs.showLogout)
        assertEquals("https://ac.example", prefs.acUrl)
        assertFalse(prefs.showBrowser)
        assertFalse(prefs.showInfo)
        assertTrue(prefs.showPlayProtect)
        assertFalse(prefs.showEvault) // absent: its default
    }

    @Test
    fun theIntroShowsOnce() {
        assertFalse(prefs.introShown) // first read: not yet shown...
        assertTrue(prefs.introShown)  // ...and from then on shown
    }
}
