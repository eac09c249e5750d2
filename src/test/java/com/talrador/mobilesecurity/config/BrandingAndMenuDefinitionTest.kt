/*
 * Tests how GGABrandingResourceRepo looks up brand-specific resources and how the dashboard menu
 * XML is read into config params. The brand is PrefManager.dynamicBrandId, which is set between
 * lookups on the same repo. The menu tests parse either the app's own menu definition or an inline
 * XML string. For the inline string, resourcesReading wraps a pull parser in an XmlResourceParser
 * proxy and returns it from getXml for any id.
 */
package com.talrador.mobilesecurity.config

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.util.Xml
import com.TalraDor.appConfiguration.ClassIDList.ClassID
import com.generaliglobalassistance.mobileprotection.R
import com.talrador.mobilesecurity.android.PrefManager
import java.io.StringReader
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class BrandingAndMenuDefinitionTest {
    private val app = RuntimeEnvironment.getApplication()

    /** "<name>_<brand>" first, then "<name>", else 0. */
    @Test
    fun brandResourcesFallBackToThePlainName() {
        val repo = GGABrandingResourceRepo(app)
        PrefManager.getInstance(app).dynamicBrandId = "ca_demo_fr"
        // Brand ca_demo_fr has a colour with the _ca_demo_fr suffix, so that colour wins; the
        // footer logo falls back to plain footerimage.
        assertEquals(R.color.ms_dashboard_menu_background_color_ca_demo_fr, repo.dashboardMenuBGColorResId)
        assertEquals(R.drawable.footerimage, repo.bottomBarLogoResId)
        PrefManager.getInstance(app).dynamicBrandId = "g_generic"
        // g_generic gives the plain colour name, and the keyboard setup video resolves under
        // neither name, giving 0.
        assertEquals(R.color.ms_dashboard_menu_background_color, repo.dashboardMenuBGColorResId)
        assertEquals(0, repo.keyBoardSetupVideoResId)
    }

    @Test
    fun theMenuDefinitionGivesFlagsAndItemsWithIconsAndScreens() {
        val params = MobileSecurityAppConfig.getInstance()
        val id = GGABrandingResourceRepo(app).dashboardMenuDefinitionResId
        params.readDashbordMenuXMLConfigParams(app.resources, id, app.packageName)
        // Still five items after two reads, so a second read replaces the list.
        params.readDashbordMenuXMLConfigParams(app.resources, id, app.packageName) // replaces, not appends
        assertFalse(params.isProfilePictureEnabled)
        assertTrue(params.isMainMenuDescTextEnabled)
        assertEquals(1, params.loginType)
        val items = params.dashboardMenuList
        assertEquals(listOf(ClassID.BrowserAC, ClassID.KeyboardSetupWizardAC, ClassID.DataMonitoringAC, ClassID.EVaultAC, ClassID.AppInfoAC),
            items.map { it.intent_class })
        assertEquals(R.drawable.menu_securebrowser_icon, items[0].image_resource)
        assertEquals("Secure browser", items[0].title)
        // right_arrow_displayed is kept as the string "false", not a Boolean.
        assertEquals("false", items[4].right_arrow_displayed)
    }

    @Test
    fun aMenuItemWithoutAnIconOrWithOneDotInItGetsNoIconAndTheReadGoesOn() {
        // Item A has no icon attribute, B has a value with one dot, and C has the R. prefix. Only
        // C resolves to a drawable; A and B get 0, and reading still goes on to C.
        val resources = resourcesReading("<menu><menu_item main_text=\"A\"/>" +
            "<menu_item main_text=\"B\" icon=\"drawable.menu_info_icon\"/><menu_item main_text=\"C\" icon=\"R.drawable.menu_info_icon\"/></menu>")
        val params = com.TalraDor.appConfiguration.AppXMLConfigParams()
        // The id is ignored, since the overridden getXml returns the same parser.
        params.readDashbordMenuXMLConfigParams(resources, 1, app.packageName)
        assertEquals(listOf("A" to 0, "B" to 0, "C" to R.drawable.menu_info_icon), params.dashboardMenuList.map { it.title to it.image_resource })
    }

    @Test
    fun aMenuItemWithoutAnIconIsReadWithNoImage() {
        val params = AppXMLConfigParams()
        params.readDashbordMenuXMLConfigParams(resourcesReading("""<menu><menu_item main_text="Help" intent_class="AppInfoAC"/></menu>"""), 0, app.packageName)
        assertEquals(listOf("Help" to 0), params.dashboardMenuList.map { it.title to it.image_resource })
    }

    /** Resources whose getXml reads the given menu definition. */
    private fun resourcesReading(menu: String): Resources {
        val parser = Xml.newPullParser().apply { setInput(StringReader(menu)) }
        // Each call except close is forwarded by name and parameter types to the pull parser.
        // close returns null because XmlPullParser declares no close method.
        val xml = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, args ->
            if (m.name == "close") null else XmlPullParser::class.java.getMethod(m.name, *m.parameterTypes).invoke(parser, *args.orEmpty())
        } as XmlResourceParser
        @Suppress("DEPRECATION")
        return object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getXml(id: Int) = xml
        }
    }
}
