package com.TalraDor.brandconfiguration

/**
 * Resource ids of the current brand, looked up by name at runtime; 0 means "not found".
 * The app's implementation is com.talrador.mobilesecurity.config.GGABrandingResourceRepo.
 */
interface IDynamicBrandingResourceRepo {
    /**
     * Callers must test each value for 0 before use, because 0 is never a valid Android resource
     * id.
     */
    val dashboardLogoResId: Int
    val dashboardHeaderBorderResId: Int
    val dashboardHeaderBackgroundResId: Int
    val dashboardMenuDefinitionResId: Int
    val keyBoardSetupVideoResId: Int
    val keyBoardSetupImageResId: Int
    val securedBrowserFavIconResId: Int
    val bottomBarLogoResId: Int
    val dashboardMenuBGColorResId: Int
    val bottomBarBGResId: Int
}
