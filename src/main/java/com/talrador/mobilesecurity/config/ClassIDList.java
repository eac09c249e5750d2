package com.talrador.mobilesecurity.config;

/**
 * Holds the ClassID enumeration of screens and services that menu items and intents refer to.
 */
public class ClassIDList
{
  /**
   * This enumeration is used to identify classes (e.g. Activities and Services) that are registered in the Manifest file. 
   */
  public enum ClassID
  {
	  /**
	   * Constant names must match the intent_class attribute text exactly, because the parser
	   * resolves them with valueOf.
	   */
	  BookmarksMenuAC,
	  BrowserAC,
	  BrowserInfoAC,
	  BrowserIntroAC,
	  CheckLicenseAC,
	  DeleteRegisteredDeviceAC,
	  EulaAC,
	  FavoritesAC,
	  HistoryAC,
	  LoginAC,
	  MainActivityAC,
	  MandatoryUpdateAC,
	  NoInternetAC,
	  UpdateCheckAC,
	  SelectServicesAC,
	  ServicesSE,
	  DevicePasswordAC,
	  DevModeAC, 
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
