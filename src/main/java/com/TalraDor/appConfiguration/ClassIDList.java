/*
 * Names the screens a dashboard menu item can target. AppXMLConfigParams resolves each item's
 * intent_class attribute with ClassID.valueOf, so XML resources refer to these constants by exact
 * name. Renaming or removing a constant makes any resource that uses the old name fail to parse.
 */
package com.TalraDor.appConfiguration;

public class ClassIDList {
    public enum ClassID {
        BookmarksMenuAC  ,
        BrowserAC ,
        BrowserInfoAC ,
        BrowserIntroAC ,
        CheckLicenseAC ,
        DeleteRegisteredDeviceAC ,
        EulaAC ,
        FavoritesAC ,
        HistoryAC ,
        LoginAC ,
        MainActivityAC ,
        MandatoryUpdateAC ,
        NoInternetAC ,
        UpdateCheckAC ,
        SelectServicesAC ,
        ServicesSE ,
        DevicePasswordAC ,
        DevModeAC ,
        DashboardAC,
        MainMenuAC,
        AppInfoAC,
        CertificatePinningFatalAC,
        RootDetectedAC,
        KeyboardSetupWizardAC,
        CameraCaptureAC,
        NonsecureBrowserAC,
        CitrixLauncherAC,
        SecurityWarningScreenAC,
        SettingsAC,
        DataMonitoringAC,
        EVaultAC,
        ViewAssetsFileAC,
    }

}
