package com.talrador.mobilesecurity.config

import com.generaliglobalassistance.mobileprotection.R
import com.talrador.mobilesecurity.android.PrefManager
import org.junit.Assert.assertEquals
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
}
