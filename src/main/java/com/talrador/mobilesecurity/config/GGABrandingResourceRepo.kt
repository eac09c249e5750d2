/*
 * Resource IDs for branded UI elements are supplied by looking each asset up by name at runtime.
 * Every property resolves its ID on each read. It first tries the base name with the current
 * dynamic brand ID from preferences appended, then falls back to the unsuffixed base name. A brand
 * change saved in preferences therefore takes effect on the next read.
 */
package com.talrador.mobilesecurity.config

import android.content.Context
import com.TalraDor.brandconfiguration.IDynamicBrandingResourceRepo
import com.talrador.mobilesecurity.android.PrefManager

class GGABrandingResourceRepo(private val context: Context) : IDynamicBrandingResourceRepo {
    override val dashboardLogoResId: Int
        get() = getDrawableResourceId("dashboard_banner")
    override val dashboardHeaderBorderResId: Int
        get() = getDrawableResourceId("border")
    override val dashboardHeaderBackgroundResId: Int
        get() = getColourResourceId("ms_dashboard_header_background_color")
    override val dashboardMenuDefinitionResId: Int
        get() = getXMLResourceId("dashboard_menu_definition")
    override val keyBoardSetupVideoResId: Int
        get() = getRawResourceId("setup_welcome_video")
    override val keyBoardSetupImageResId: Int
        get() = getRawResourceId("setup_welcome_image")
    override val securedBrowserFavIconResId: Int
        get() = getDrawableResourceId("fav_32x32")

    override val bottomBarLogoResId: Int
        get() = getDrawableResourceId("footerimage")

    override val dashboardMenuBGColorResId: Int
        get() = getColourResourceId("ms_dashboard_menu_background_color")

    override val bottomBarBGResId: Int
        get() = getDrawableResourceId("footer_colour")

    /**
     * getIdentifier returns 0 when nothing matches. With base "border" and brand "x", "border_x"
     * is tried first and then "border". If both miss, 0 is returned to the caller. The package
     * name is fixed here rather than taken from the context.
     */
    private fun getResourceId(resType: String, resIdStr: String): Int {
        val resourceIdStr = getResourceIdStr(resIdStr)
        val resources = context.resources
        var resId =
            resources.getIdentifier(resourceIdStr, resType, "com.generaliglobalassistance.mobileprotection")
        if (resId == 0) {
            // Fall back to the resource without the brand suffix
            resId = resources.getIdentifier(
                resIdStr,
                resType, "com.generaliglobalassistance.mobileprotection"
            )
        }
        return resId
    }

    private fun getDrawableResourceId(resIdStr: String): Int {
        return getResourceId("drawable", resIdStr)
    }

    private fun getXMLResourceId(resIdStr: String): Int {
        return getResourceId("xml", resIdStr)
    }

    private fun getRawResourceId(resIdStr: String): Int {
        return getResourceId("raw", resIdStr)
    }

    private fun getStringResourceId(resIdStr: String): Int {
        return getResourceId("string", resIdStr)
    }

    private fun getColourResourceId(resIdStr: String): Int {
        return getResourceId("color", resIdStr)
    }

    /**
     * Preferences are read on every lookup, so "dashboard_banner" with brand "x" becomes
     * "dashboard_banner_x".
     */
    private fun getResourceIdStr(resIdStr: String): String {
        val brandId = PrefManager.getInstance(context).dynamicBrandId
        return "${resIdStr}_$brandId"
    }
}
