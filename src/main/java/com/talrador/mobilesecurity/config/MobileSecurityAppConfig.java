/*
 * Supplies this app's fixed configuration answers to the shared base configuration as a lazily
 * created single instance. Most overrides return constants or string resources. A few consult the
 * device: whether a particular browser activity resolves, and whether this app's device admin
 * component is active. Methods that read appContext need the base class to have set that context
 * before they are called.
 */
package com.talrador.mobilesecurity.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.TalraDor.brandconfiguration.IDynamicBrandingResourceRepo;
import com.TalraDor.securebrowserlibv2.BrowserAC;
import com.talrador.mobilesecurity.R;
import com.talrador.mobilesecurity.mdm.DeviceAdminManager;

import java.util.List;

public class MobileSecurityAppConfig extends com.TalraDor.appConfiguration.AppConfigBase
{
	private static MobileSecurityAppConfig instance;
	// Make this singleton class
	public static MobileSecurityAppConfig getInstance() {
		if (instance == null) {
			instance = new MobileSecurityAppConfig();
			// Dev mode is switched off only when the instance is first created, not on later
			// getInstance calls.
			devMode = false;
		}
		return instance;
	}

  @Override
  public String getBrand()
  {
	  return "g_generic";
  }
  
  @Override
  public boolean isDynamicBrandEnabled()
  {
	  return true;
  }
  
  @Override
  public IDynamicBrandingResourceRepo getBrandingResourceRepo()
  {
	  // Builds a new repository object on every call, tied to the current appContext.
	  return new GGABrandingResourceRepo(appContext);
  }
  
  @Override
  public String membershipNumberSuffix()
  {
    return "";
  }
  
  @Override
  public String homeBookmarkUrl()
  {
    // The home bookmark, the default home page and the help page all resolve to the same string
    // resource.
    return appContext.getString(R.string._DefaultBrowserUrl_);
  }
  
  @Override
  public String defaultHomePageUrl()
  {
    return appContext.getString(R.string._DefaultBrowserUrl_);
  }
  
  
  @Override
  public String helpPageUrl()
  {
    return appContext.getString(R.string._DefaultBrowserUrl_);
  }
  
  @Override
  public String uniqueOhamaAppID()
  {
    String id;
    // In dev-mode mandatory-update testing the test identifier is returned, otherwise a fixed
    // constant.
    if (isDevModeTestMandatoryUpdate()) {
      id = testOhamaAppID();
    } else {
      id = "{00000000-0000-0000-0000-000000000000}";
    }
    return id;
  }
  
  @Override
  public boolean isEulaRequired()
  {
    return false;
  }
  
  @Override
  public String phishingPagesUrl()
  {
    return "http://phishing-test.example/sandbag/pt_test.php";
  }
  
  @Override
  public String phishingCheckBrand()
  {
	return "g_generic";
  }
  
  @Override
  public boolean useMobileServerForPhishingCheck()
  {
	return true;
  }
  
  @Override
  public boolean bookmarksMenuHomeItemRequired()
  {
    return false;
  }
  
  @Override
  public boolean bookmarksMenuInfoItemRequired()
  {
    return false;
  }
  
  public boolean phishcheckServiceRequired(){
	    // The explicit component overrides the class given to the constructor, so this asks
	    // whether that specific browser activity is installed and resolvable.
	    final Intent intent = new Intent(appContext, BrowserAC.class);
	    intent.setComponent(new ComponentName("com.android.browser",
	            "com.android.browser.BrowserActivity"));
	    return isCallable(intent);
  }
  

      
  private boolean isCallable(Intent intent) {
      List<ResolveInfo> list = appContext.getPackageManager().queryIntentActivities(intent,
              PackageManager.MATCH_DEFAULT_ONLY);
      // True when at least one activity matches, with only default-category activities considered.
      return list.size() > 0;
  }  

  @Override
  public boolean isDeviceAdminManagerChecked()
  {
	  DevicePolicyManager devMgr = (DevicePolicyManager)appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
	  ComponentName devAdmin = new ComponentName(appContext,DeviceAdminManager.class);
	  // Reports true only while the DeviceAdminManager component is an active device
	  // administrator.
	  if(devMgr.isAdminActive(devAdmin))
	  return true;
	  else
	  return false;	  
   }    
  

}
