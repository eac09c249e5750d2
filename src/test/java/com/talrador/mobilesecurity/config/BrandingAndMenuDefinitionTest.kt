package com.talrador.mobilesecurity.config

import com.TalraDor.appConfiguration.ClassIDList.ClassID
import com.generaliglobalassistance.mobileprotection.R
import com.talrador.mobilesecurity.android.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrandingAndMenuDefinitionTest {
    private val app = RuntimeEnvironment.getApplication()

    /** "<name>_<brand>" first, then "<name>", else 0. */
    @Test
    fun brandResourcesFallBackToThePlainName() {
        val repo = GGABrandingResourceRepo(app)
        PrefManager.getInstance(app).dynamicBrandId = "ca_demo_fr"
        assertEquals(R.color.ms_dashboard_menu_background_color_ca_demo_fr, repo.dashboardMenuBGColorResId)
        assertEquals(R.drawable.footerimage, repo.bottomBarLogoResId)
        PrefManager.getInstance(app).dynamicBrandId = "g_generic"
        assertEquals(R.color.ms_dashboard_menu_background_color, repo.dashboardMenuBGColorResId)
        assertEquals(0, repo.keyBoardSetupVideoResId)
    }

    @Test
    fun theMenuDefinitionGivesFlagsAndItemsWithIconsAndScreens() {
        val params = MobileSecurityAppConfig.getInstance()
        val id = GGABrandingResourceRepo(app).dashboardMenuDefinitionResId
        params.readDashbordMenuXMLConfigParams(app.resources, id, app.packageName)
        params.readDashbordMenuXMLConfigParams(app.resources, id, app.packageName) // replaces, not appends
        assertFalse(params.isProfilePictureEnabled)
        assertTrue(params.isMainMenuDescTextEnabled)
        assertEquals(1, params.loginType)
        val items = params.dashboardMenuList
        assertEquals(listOf(ClassID.BrowserAC, ClassID.KeyboardSetupWizardAC, ClassID.DataMonitoringAC, ClassID.EVaultAC, ClassID.AppInfoAC),
            items.map { it.intent_class })
        assertEquals(R.drawable.menu_securebrowser_icon, items[0].image_resource)
        assertEquals("Secure browser", items[0].title)
        assertEquals("false", items[4].right_arrow_displayed)
    }
}
