/*
 * Provides app-wide configuration as an abstract base that brand-specific subclasses finish
 * through the abstract hooks. The first instance built becomes the shared one returned by
 * getInstance. Persisted flags, names and timestamps go through private helpers into one
 * SharedPreferences file, while developer simulation flags live only in memory and change what the
 * certificate setters and isRooted report. setAppContext must be called before any setting
 * accessor, appVersion or device ID method, because all of them read appContext. Server addresses
 * are built from base URLs that system properties can override.
 */
package com.TalraDor.appConfiguration;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.TalraDor.brandconfiguration.IDynamicBrandingResourceRepo;
import com.TalraDor.common.AndroidSystem;
import com.TalraDor.secureInput.SecureKeyboardCrypto;
import com.talrador.mobilesecurity.mdm.DeviceAdminManager;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public abstract class AppConfigBase extends AppXMLConfigParams {
    public static       boolean        devMode      = false;
    public static final int CANCELLED_MEMBER            = 0x19;
    public static final int DUPLICATED_PHONE_LABEL      = 0x16;
    public static final int LICENSE_PAC_FAILED          = 0x22;

    /**
     * The hardware ID version is stored by setHardwarIdVersion; getHardwarIdVersion reports
     * PREVIOUS_HWID_VERSION_ONE until a value has been stored, for example on a fresh install.
     */
    public static final int PREVIOUS_HWID_VERSION_ONE   = 1;
    public static final int CURRENT_HWID_VERSION        = 2;

    public static final boolean DEBUG_SHOW_UNENCRYPTED_TEXT = false;
    /**
     * Static and not final, so it can be switched at runtime and applies to every instance at
     * once.
     */
    public static       boolean DEBUG_SHOW_SCRAMBLED_TEXT   = false;

    public              Activity devModeActivity = null;

    /**
     * These developer flags are held only in memory and start false for each new instance.
     * simulateDeviceRooted is read by isRooted, and simulateCertificateFailure by the three
     * certificate setters.
     */
    private boolean devModeTestMandatoryUpdate  = false;
    private boolean simulateDeviceRooted        = false;
    private boolean simulateCertificateFailure  = false;
    private boolean skipLogin                   = false;
    private boolean skipRootDetection           = false;

    protected Context appContext;
    /**
     * Only the first constructed instance is stored here, and later instances never replace it.
     * getInstance returns null until some subclass has been constructed.
     */
    private static AppConfigBase sharedInstance = null;

    /**
     * These strings are the keys actually written to the "AppSettings" file. Renaming one makes
     * any value already stored under the old key unreachable, so reads fall back to their
     * defaults.
     */
    final String INTRO_NEEDED_SETTING_NAME                  = "Setting1";
    final String EULA_NEEDED_SETTING_NAME                   = "Setting2";
    final String FIRST_NAME_SETTING_NAME                    = "Setting3";
    final String SERVICES_SELECTED_SETTING_NAME             = "Setting4";
    final String NOTIFICATION_LAUNCH_SETTING_NAME           = "Setting5";
    /**
     * PROGRAM_IS_REGISTERED through HARDWARE_ID_VERSION continue the same key scheme in the shared
     * file.
     */
    final String PROGRAM_IS_REGISTERED_SETTING_NAME         = "Setting6";       // Whether the app is registered.
    final String SCREEN_SHOT_PROTECTION_SETTING_NAME        = "Setting7";       // TRUE to enable screen shot protection.
    final String CERTIFICATE_FAILURE_IGNORED_SETTING_NAME   = "Setting8";       // Set TRUE is user chooses to IGNORE certificate failures.
    final String DEVICE_ROOTED_IGNORED_SETTING_NAME         = "Setting9";       // Set TRUE is user chooses to IGNORE a device root warning.
    final String PHISH_LOCK_CERT_OKAY_SETTING_NAME          = "Setting10";
    final String MOBILE_CERT_OKAY_SETTING_NAME              = "Setting11";
    final String UPDATE_CERT_OKAY_SETTING_NAME              = "Setting12";
    final String LAST_REGISTERED_CHECK_TIME_SETTING_NAME    = "Setting13";      // Time when registered was last checked.
    final String LAST_UPDATE_CHECK_TIME_SETTING_NAME        = "Setting14";      // Time when update was last checked.
    final String HARDWARE_ID_VERSION_SETTING_NAME           = "Setting15";      // hardware ID algorithm version.

    /**
     * The key material is filled in once by setupCrypto from the constructor.
     */
    private KeyPair keyPair = null;
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;
    private PublicKey remotePublicKey = null;
    private SecretKey secretKey = null;

    private SecureKeyboardCrypto crypto = null;

    private boolean phishingItemPagesDisplay = false;
    public boolean forceLogin = false;
    public String specificHomePageUrl = null;

    private Class<?> secureBrowserClass = null;

    /**
     * Holds a URL with all whitespace removed, or null after clearOpenWithUrl or before any
     * non-null value has been set.
     */
    private String openWithUrl = null;
    public static AppConfigBase getInstance() {
        return sharedInstance;
    }

    /**
     * Registers this object as the shared instance only if none exists yet. setupCrypto still runs
     * for every instance, registered or not.
     */
    public AppConfigBase() {
        if (sharedInstance == null) {
            sharedInstance = this;
        }

        // This runs before setAppContext can be called, so nothing reached from here may read
        // settings.
        setupCrypto();
    }

    public void setAppContext(Context context) {
        appContext = context;
    }

    // Each app stores the class of its secure browser activity here
    // so it can be used in the appropriate places
    public void setSecureBrowserClass(Class<?> secureBrowserClass) {
        this.secureBrowserClass = secureBrowserClass;
    }

    public Class<?> getSecureBrowserClass() {
        return secureBrowserClass;
    }

    public abstract String getBrand();
    /**
     * Unless a subclass overrides it, the dynamic brand is simply the static brand.
     */
    public String getDynamicBrand(){ return getBrand();}
    public void setPhishingPagesItemRequired(boolean required){ phishingItemPagesDisplay = required;}

    public abstract String phishingCheckBrand();
    public abstract String helpPageUrl();
    public abstract boolean bookmarksMenuHomeItemRequired();
    public boolean bookmarksMenuInfoItemRequired(){return false;}
    public boolean bookmarksMenuShowIcons(){ return false;}
    public boolean phishingPagesItemRequired(){ return phishingItemPagesDisplay;}

    /**
     * Works as a one-shot flag. The first call finds no stored value, gets the default true,
     * stores false and returns true. Every later call, across restarts too, returns false.
     */
    public boolean isIntroNeeded() {
        boolean needed = getBooleanSetting(INTRO_NEEDED_SETTING_NAME, true);
        if(needed)
            setBooleanSetting(INTRO_NEEDED_SETTING_NAME, false);

        return needed;
    }

    public abstract boolean isEulaRequired();
    public abstract boolean useMobileServerForPhishingCheck();

    public void setDynamicBranding(String branding){}
    public IDynamicBrandingResourceRepo getBrandingResourceRepo(){ return null;}

    public boolean isDynamicBrandEnabled(){return false;}

    /**
     * Returns the versionName from the package manager, or null if the package lookup throws
     * NameNotFoundException.
     */
    public String appVersion() {
        String ver = null;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        return ver;
    }

    public boolean servicesRequired() {
        return false;
    }

    /**
     * The key named EULA_NEEDED actually stores whether the EULA was accepted. eulaAccepted writes
     * true and eulaReset writes false, and a missing value reads as false, meaning not accepted.
     */
    public boolean isEulaAccepted() {
        return  getBooleanSetting(EULA_NEEDED_SETTING_NAME, false);
    }

    public void eulaAccepted() {
        setBooleanSetting(EULA_NEEDED_SETTING_NAME, true);
    }

    // Resets the EULA acceptance.
    public void eulaReset() {
        setBooleanSetting(EULA_NEEDED_SETTING_NAME, false);
    }

    public boolean areServicesSelected() {
        return  getBooleanSetting(SERVICES_SELECTED_SETTING_NAME, false);
    }

    public void servicesSelected(boolean selected) {
        setBooleanSetting(SERVICES_SELECTED_SETTING_NAME, selected);
    }

    public void stopServices() {

    }

    /**
     * Returns null until setUserFirstName has stored a value.
     */
    public String getUserFirstName() {
        return getStringSetting(FIRST_NAME_SETTING_NAME, null);
    }

    public void setUserFirstName(String firstName) {
        setStringSetting(FIRST_NAME_SETTING_NAME, firstName);
    }

    public boolean isParentalControlRequired() {
        return false;
    }

    /**
     * Reports whether DeviceAdminManager is currently an active device admin for this app. It
     * returns false only when DevicePolicyManager says it is not active.
     */
    public boolean isDeviceAdminManagerChecked() {
        boolean isAdmin = true;

        DevicePolicyManager policyManager = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminReceiver = new ComponentName(appContext, DeviceAdminManager.class);
        boolean adminActive = policyManager.isAdminActive(adminReceiver);
        if (adminActive) {
        } else {
            isAdmin = false;
        }

        return isAdmin;
    }

    public boolean isRootDetectionAlertNeeded() {
        return true;
    }


    public boolean isDashBoardEnabled(){ return  true;}

    public boolean isNotificationLaunch() {
        return getBooleanSetting(NOTIFICATION_LAUNCH_SETTING_NAME, false);
    }

    public abstract String uniqueOhamaAppID();

    protected String testOhamaAppID() {
        return "{00000000-0000-0000-0000-000000000000}";
    }

    public String phishLockCheckServerURLPrefix() {
        return "https://phishlock.securevendor.example";

    }

    public void setNotificationLaunch(boolean notificationLaunch) {
        setBooleanSetting(NOTIFICATION_LAUNCH_SETTING_NAME, notificationLaunch);
    }

    /**
     * get the timestamp of the most recent update check.
     * Defaults to ZERO (Jan 1st 1970), so if there has never been an update check then the interval will always be exceeded.
     * @return timestamp
     */
    public long getLastUpdateCheckTime() {
        // The timestamp is stored as a string, so it is parsed here. A stored value that is not a
        // valid long throws NumberFormatException.
        return Long.parseLong(getStringSetting(LAST_UPDATE_CHECK_TIME_SETTING_NAME, "0"));
    }
    public void setLastUpdateCheckTime(long timestamp) {
        // Written as a decimal string so that getLastUpdateCheckTime can parse it back.
        setStringSetting(LAST_UPDATE_CHECK_TIME_SETTING_NAME, Long.toString(timestamp));
    }

    /**
     * Get the timestamp since the last server regsitration check was initiated.
     * Default is Jan 1st 1970 so if there has never been a check then the interval is always exceeded.
     * @return timestamp
     */
    public long getLastRegisteredCheckTime() {
        // Uses the same string storage and parsing as the update check time.
        return Long.parseLong(getStringSetting(LAST_REGISTERED_CHECK_TIME_SETTING_NAME, "0"));
    }
    public void setLastRegisteredCheckTime(long timestamp) {
        setStringSetting(LAST_REGISTERED_CHECK_TIME_SETTING_NAME, Long.toString(timestamp));
    }

    public void setProgramIsRegistered(boolean isRegistered) {
        setBooleanSetting(PROGRAM_IS_REGISTERED_SETTING_NAME, isRegistered);
    }

    public boolean isRegistered() {
        return getBooleanSetting(PROGRAM_IS_REGISTERED_SETTING_NAME, false);
    }

    /**
     * To disable screen shot protection set enable to false.
     * @param enable
     */
    public void setScreenShotProtectionState(boolean enable) {
        setBooleanSetting(SCREEN_SHOT_PROTECTION_SETTING_NAME, enable);
    }

    public boolean isScreenShotProtectionEnabled() {
        // Protection counts as on until something explicitly stores false.
        return getBooleanSetting(SCREEN_SHOT_PROTECTION_SETTING_NAME, true);
    }

    /**
     * AndroidSystem.isRooted is called in every case. When simulateDeviceRooted is set, the result
     * is forced to true whatever the real check found.
     */
    public boolean isRooted() {
        boolean actuallyRooted = AndroidSystem.isRooted();
        return (true == simulateDeviceRooted) ? true : actuallyRooted;
    }

    public void setSimulateDeviceRooted(boolean simulate) {
        simulateDeviceRooted = simulate;
    }
    public void setSimulateCertificateFailure(boolean simulate) {
        simulateCertificateFailure = simulate;
    }

    public boolean isSimulateCertificateFailure() { return simulateCertificateFailure; }

    public void setDevModeTestMandatoryUpdate(boolean setTestUpdate) {
        devModeTestMandatoryUpdate = setTestUpdate;
    }

    public boolean isDevModeTestMandatoryUpdate() {
        return devModeTestMandatoryUpdate;
    }

    public void setSkipLogin(boolean skipping) {
        skipLogin = skipping;
    }
    public boolean isSkipLogin() { return skipLogin;    }

    public boolean isSkipRootDetection(){return skipRootDetection;}
    public void setSkipRootDetection(boolean skipRD){skipRootDetection = skipRD;}

    /**
     * Used to store whether the user has agreed to ignore certificate failures.
     * @return
     */
    public boolean isCertificateFailureIgnored() {
        return getBooleanSetting(CERTIFICATE_FAILURE_IGNORED_SETTING_NAME, false);
    }
    public void setCertificateFailureIgnored(boolean ignored) {
        setBooleanSetting(CERTIFICATE_FAILURE_IGNORED_SETTING_NAME, ignored);
    }

    /**
     * Used to store whether the user has agreed to ignore device rooted warnings.
     * @return
     */
    public boolean isDeviceRootedIgnored() {
        return getBooleanSetting(DEVICE_ROOTED_IGNORED_SETTING_NAME, false);
    }
    public void setDeviceRootedIgnored(boolean ignored) {
        setBooleanSetting(DEVICE_ROOTED_IGNORED_SETTING_NAME, ignored);
    }

    /**
     * Is the certificate neeed for phislock ok?
     * TRUE unless detected to be incorrect at runtime.
     * @return
     */
    public boolean isPhishLockCertOk() {
        return getBooleanSetting(PHISH_LOCK_CERT_OKAY_SETTING_NAME, true);
    }
    public void setPhishLockCertOk(boolean ok) {
        // While a certificate failure is simulated, only false is written. With simulation on,
        // setPhishLockCertOk(true) stores nothing and setPhishLockCertOk(false) stores false, so
        // the simulated failure persists. With simulation off, either value is stored.
        if(false == simulateCertificateFailure || false == ok) {
            setBooleanSetting(PHISH_LOCK_CERT_OKAY_SETTING_NAME, ok);
        }
    }

    /**
     * Is the certificate neeed for the mobile server ok?
     * TRUE unless detected to be incorrect at runtime.
     * @return
     */
    public boolean isMobileCertOk() {
        return getBooleanSetting(MOBILE_CERT_OKAY_SETTING_NAME, true);
    }
    public void setMobileCertOk(boolean ok) {
        // Same rule as setPhishLockCertOk: during simulation a true value is dropped.
        if(false == simulateCertificateFailure || false == ok) {
            setBooleanSetting(MOBILE_CERT_OKAY_SETTING_NAME, ok);
        }
    }

    /**
     * Is the certificate neeed for updates certificate ok?
     * TRUE unless detected to be incorrect at runtime.
     * @return
     */
    public boolean isUpdateCertOk() {
        return getBooleanSetting(UPDATE_CERT_OKAY_SETTING_NAME, true);
    }
    public void setUpdateCertOk(boolean ok) {
        // Same rule again: during simulation only false reaches the stored setting.
        if(false == simulateCertificateFailure || false == ok) {
            setBooleanSetting(UPDATE_CERT_OKAY_SETTING_NAME, ok);
        }
    }

    public void setOpenWithUrl(String url) {
        // A null URL is ignored and leaves any previous value in place. Otherwise every whitespace
        // run is removed, including inner ones, so " a b.c " becomes "ab.c".
        if( url != null)
            openWithUrl = url.trim().replaceAll("\\s+", "");
    }

    public void clearOpenWithUrl() {
        openWithUrl = null;
    }

    public String getOpenWithUrl() {
        return openWithUrl;
    }

    /** The mobile server; the setting ms.mobileServer points it at a server on this machine. */
    public static String mobileServerURL() {
        return System.getProperty("ms.mobileServer", "https://mobile.securevendor.example");
    }

    public String setConfigURL() {
        // Each server path ends in "?", so callers append the query parameters directly to the
        // returned string.
        return mobileServerURL() + "/set_config.php?";
    }

    public String getConfigURL() {
        return mobileServerURL() + "/get_config.php?";
    }

    public String registrationURL() {
        return mobileServerURL() + "/register.php?";
    }

    public String updateHardwareIdURL() { return mobileServerURL() + "/update_hwid.php?";}

    public String variant() {
        return "mobile";
    }

    public String membershipNumberSuffix() {
        return "";
    }

    public abstract String homeBookmarkUrl();

    public boolean showMembershipInfo() {
        return false;
    }


    /**
     * The subclass hook useMobileServerForPhishingCheck picks between the mobile server's check
     * script, which follows any ms.mobileServer override, and a fixed endpoint.
     */
    public String phishLockCheckURL() {
        String url = null;
        if (this.useMobileServerForPhishingCheck()) {
            url = mobileServerURL() + "/check_url.php?";
        }
        else {
            url = "https://phishlock.securevendor.example/checkurl?";
        }

        return url;
    }

    public String checkLicenseURL() {
        return mobileServerURL() + "/check_license.php?";
    }

    public String phishingPagesUrl() {
        return "http://dms.securevendor.example/pages/phishing.html";
    }

    public String updateCheckUrl() {
        // The system property ms.updateServer replaces only the base address; "/update" is always
        // appended.
        return System.getProperty("ms.updateServer", "https://update.securevendor.example") + "/update";
    }

    public long getUpdateCheckIntervalSecs() {
        // Check once a day.
        return 24 * 60 * 60;
    }

    public String defaultHomePageUrl() {
        return "http://www.google.com";
    }

    public int getAlertDialogTheme() {
        return 2;
    }

    public long getRegistrationCheckIntervalSecsAppStart() {
        // 86400 seconds, one day, for the check made at app start.
        return 24 * 60 * 60;
    }
    public long getRegistrationCheckIntervalSecsBrowserResume() {
        // 600 seconds; resuming the browser uses a much shorter interval than app start.
        return 10 * 60; // 10 mins.
    }

    boolean isTablet(Context context) {
        // Masks the size bits of screenLayout. Because SIZE_NORMAL (2) is below SIZE_LARGE (3),
        // only large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public String getDeviceID() {
        String deviceID = null;
        // If we're on a tablet e.g. don't ask for the telephony permission, need to get it another way.

        try {
            // Tablets go straight to ANDROID_ID; other devices try the telephony ID first and fall
            // back to ANDROID_ID.
            if (isTablet(appContext)) {
                deviceID = Settings.Secure.getString(appContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else {
                TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Only called with READ_PHONE_STATE granted; without it, or when the call is
                    // refused (recent Android versions throw SecurityException), deviceID stays
                    // null and ANDROID_ID is used.
                    try {
                        deviceID = tm.getDeviceId();
                    } catch (SecurityException e) {
                        // ANDROID_ID below
                    }
                }

                if (null == deviceID) {
                    deviceID = Settings.Secure.getString(appContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            // Do nothing;
        }
        return deviceID;
    }

    /**
     * Always returns ANDROID_ID whatever the form factor. Unlike getDeviceID, it lets exceptions
     * reach the caller.
     */
    public String getNewDeviceId()
    {
        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public boolean isRegistrationFailureGeneric2Advanced() {
        return false;
    }

    public void setHardwarIdVersion(int version) {
        // Stored as an int. Reading this key with another typed getter would not return it.
        setIntSetting(HARDWARE_ID_VERSION_SETTING_NAME ,version);
    }

    public int getHardwarIdVersion() {
        return getIntSetting(HARDWARE_ID_VERSION_SETTING_NAME, PREVIOUS_HWID_VERSION_ONE);
    }
    //
    // Crypto setup
    //
    /**
     * Setup crypto for use.
     */
    private void setupCrypto() {
        // The order is required. The key pair must exist before its halves are taken, and
        // secretKey is derived last from privateKey and remotePublicKey, the value that
        // generateDHPublicKey builds from the encoded public key.
        crypto = new SecureKeyboardCrypto();
        keyPair = crypto.generateDHKeyPair();
        privateKey = keyPair.getPrivate();
        publicKey = keyPair.getPublic();
        byte[] encodedPublicKey = publicKey.getEncoded(); // Need to send this to remote end.
        remotePublicKey = crypto.generateDHPublicKey(encodedPublicKey);
        secretKey = crypto.generateDHSecretKey(privateKey, remotePublicKey);
    }

    /**
     * The value is stored as plain preference data, and commit writes
     * synchronously on the calling thread. All settings share the "AppSettings" file, so the
     * SettingN keys must stay distinct.
     */
    private void setBooleanSetting(String name, boolean value) {
        // Every helper opens the same file name in MODE_PRIVATE, so any getter reads back what the
        // matching setter wrote.
        SharedPreferences settings = appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        settings.edit().putBoolean(name, value).commit();
    }

    private void setIntSetting(String name, int value) {
        SharedPreferences settings = appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        settings.edit().putInt(name, value).commit();
    }

    private int getIntSetting(String name, int defaultValue) {
        // SharedPreferences getInt throws ClassCastException if the key holds a value of another
        // type.
        SharedPreferences settings = appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        return settings.getInt(name, defaultValue);
    }

    /**
     * defaultValue is returned only when the key has never been written, which is how the defaults
     * like true for the intro and screenshot protection apply.
     */
    private boolean getBooleanSetting(String name, boolean defaultValue) {
        SharedPreferences settings = appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        return settings.getBoolean(name, defaultValue);
    }

    private void setStringSetting(String name, String value) {
        SharedPreferences settings = appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        settings.edit().putString(name, value).commit();
    }

    /**
     * getStringSetting gets a string setting
     * @param name Fully qualified name of the setting
     * @param defaultValue Default value to be returned if setting doesn't exist
     * @return
     */
    private String getStringSetting(String name, String defaultValue) {
        // Returns defaultValue, possibly null, when the key is absent.
        SharedPreferences settings = appContext.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        return settings.getString(name, defaultValue);
    }


}
