package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.appConfiguration.ClassIDList;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.LicenseChecker;
import com.TalraDor.common.LicenseCheckerResultInterface;
import com.TalraDor.common.Utils;

//***************************************************************************
//  Class(es):  CheckLicenseAC
//
//  Description:
//      AppCompatActivity to perform the license check.
//
//  Public Methods Used In This Class
//
//      finish
//      onCreate
//      onActivityResult
//      onBackPressed
//      onStart
//      onResume
//      onPause
//      onStop
//      onDestroy
//      onRestart
//      onLicenseCheckCertificateInvalid
//      onLicenseCheckSuccess
//      onLicenseCheckFail
//
//***************************************************************************

public class CheckLicenseAC extends AppCompatActivity implements LicenseCheckerResultInterface{

    //**********************************************************************
    //  Inner Class(es):  PlaceholderFragment
    //
    //  Description:
    //      Hosts the license check screen layout.
    //
    //**********************************************************************

    public static class PlaceholderFragment extends Fragment {

        /**
         * Fragments need a public no-argument constructor so the fragment manager can re-create
         * this one after a configuration change or a restore from saved state.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater,        // Instantiates layout
                ViewGroup container,           // Container for layout
                Bundle savedInstanceState      // State-saving data
        ) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container.
            return inflater.inflate(R.layout.check_license_ac, container, false);
        }
    }

    // Private Data Members
    LicenseChecker licenseChecker = null;                       // reference to the LicenseChecker class
    /**
     * This is the shared tracing object and is used only for logging.
     */
    DebugTracing debugTracing = DebugTracing.getInstance();     // reference to the DebugTracing object
    /**
     * This is the instance of the first ClassIntentListBase subclass constructed, and it is null
     * if none exists yet. Every navigation below depends on it.
     */
    ClassIntentListBase intentList = ClassIntentListBase.getInstance();// reference to the ClassIntentListBase
    /**
     * This is the shared configuration. It is read for the skip rules and written with the last
     * check time on a server-confirmed success.
     */
    AppConfigBase appConfig = AppConfigBase.getInstance();
    /**
     * This always refers to this same activity. The callbacks use it to start the next screen and
     * to finish this one.
     */
    CheckLicenseAC checkLicenseAC = this;

    //**********************************************************************
    //  Method:      onCreate
    //
    //  Description:
    //      This is the 'main' method, which just performs the tasks below.
    //
    //          None
    //
    //**********************************************************************

    // onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onCreate: null");
        } else {
            debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onCreate: NOT null");
        }

        // The fragment goes into the shared activity_main container. It is added only when there
        // is no saved state, so re-creation does not add a duplicate.
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        // Screen capture is blocked on every create, re-creation included.
        Utils.disableScreenCapture(getWindow());
    }

    // finish
    @Override
    public void finish() {
        super.finish();
        // Zero for both animations keeps every handoff from this screen free of transitions.
        overridePendingTransition(0, 0);
    }

    // onStart
    @Override
    protected void onStart() {
        super.onStart();
        // no server check when login is skipped, or when a registered, migrated device was checked recently
        boolean licenseCheckNeeded = !appConfig.isSkipLogin();
        // The recent-check shortcut applies only when all three conditions hold: login is not
        // skipped, the device is registered, and the hardware ID version is exactly 2. Otherwise
        // the server check always runs, unless login is skipped.
        if(licenseCheckNeeded && appConfig.isRegistered() && appConfig.getHardwarIdVersion() == 2) {
            debugTracing.SBLog("lifecycle", "Device registered and hwid is also migrated");
            long secsSinceLastTime = Utils.getTimeIntervalFromNowSecs(appConfig.getLastRegisteredCheckTime());

            // For example, with an app-start interval of 86400 and 3600 seconds since the last
            // confirmed check, no check is made. At 90000 seconds a check is made. An interval of
            // 0 forces a check every time.
            licenseCheckNeeded = secsSinceLastTime >= appConfig.getRegistrationCheckIntervalSecsAppStart();
        }

        if (licenseCheckNeeded) {
            debugTracing.SBLog("lifecycle", "Device is "+(appConfig.isRegistered()?"":"NOT ")+"registered");
            debugTracing.SBLog("lifecycle", "HWID is "+(appConfig.getHardwarIdVersion()!=2?"NOT ":"")+"migrated");
            // This activity is passed as all three arguments. The outcome arrives through
            // onLicenseCheckSuccess, onLicenseCheckFail or onLicenseCheckCertificateInvalid.
            licenseChecker = new LicenseChecker( this, this, this);
            licenseChecker.checkLicense();
        }
        else {
            // false is passed here so the stored check time is not refreshed. Without that, a
            // skipped check would restart the interval every time and the server would never be
            // asked again.
            onLicenseCheckSuccess(false);
        }

        // This log line is written after the check has started or after navigation from the
        // skipped path.
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onStart");
    }

    // onResume
    @Override
    protected void onResume() {
        super.onResume();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onResume");
    }

    // onPause
    @Override
    protected void onPause() {
        super.onPause();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onPause");
    }

    // onStop
    @Override
    protected void onStop() {
        super.onStop();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onStop");
    }

    // onDestroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onDestroy");
    }

    // onRestart
    @Override
    protected void onRestart() {
        super.onRestart();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onRestart");
    }

    // onBackPressed
    @Override
    public void onBackPressed() {
    }

    public void onLicenseCheckCertificateInvalid() {
        // A certificate problem leads to a screen with no way back, because its back handler does
        // nothing.
        Intent intent = intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.CertificatePinningFatalAC);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ClassIDList.ClassID.CertificatePinningFatalAC.ordinal());// redirect to certificate pinning failure activity
        checkLicenseAC.finish();// end the current activity
    }

    public void onLicenseCheckSuccess(boolean checkedWithServer) {
        // Only a check actually made with the server moves the last-check time forward. That time
        // is in milliseconds here.
        if(true == checkedWithServer) {
            appConfig.setLastRegisteredCheckTime(System.currentTimeMillis());
        }

        // When services are not required, service selection and the services start are both
        // skipped.
        if(!appConfig.servicesRequired()) {
            if (appConfig.isIntroNeeded()) {//app services are disabled but intro is enabled, display intro
                Intent intent = intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.BrowserIntroAC);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, ClassIDList.ClassID.BrowserIntroAC.ordinal());// redirect to the intro activity
                checkLicenseAC.finish();// end the current activity
            }
            else {// app services are disabled, launch the app
                Intent intent = intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.BrowserAC);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, ClassIDList.ClassID.BrowserAC.ordinal());// redirect to the browser activity
                checkLicenseAC.finish();// end the current activity
            }
        }
        else {//app services are enabled, make sure services are selected
            // A notification launch, unselected services, or an unchecked device admin state each
            // force the service selection screen. The servicesRequired test is always true inside
            // this branch.
            if ((appConfig.isNotificationLaunch()) || ((appConfig.servicesRequired()) && !appConfig.areServicesSelected()) || !appConfig.isDeviceAdminManagerChecked()) {
                Intent intent = intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.SelectServicesAC);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, ClassIDList.ClassID.SelectServicesAC.ordinal());// redirect to service selection activity
                checkLicenseAC.finish();// end the current activity
            }
            else {//services are selected
                if (appConfig.isIntroNeeded()) {//app services are enabled and selected and intro is enabled, display intro
                    // The services are started before the intro is shown, so they run while the
                    // intro is still open.
                    checkLicenseAC.startService(intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.ServicesSE));
                    Intent intent = intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.BrowserIntroAC);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, ClassIDList.ClassID.BrowserIntroAC.ordinal());// redirect to the intro activity
                    checkLicenseAC.finish();// end the current activity
                } else {// app services are enabled and selected and intro is disabled, launch the app
                    // The services are started before the browser opens, in the same way as on the
                    // intro path.
                    checkLicenseAC.startService(intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.ServicesSE));
                    Intent intent = intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.BrowserAC);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, ClassIDList.ClassID.BrowserAC.ordinal());// redirect to the browser activity
                    checkLicenseAC.finish();// end the current activity
                }
            }
        }
    }

    public void onLicenseCheckFail() {
        // A failed licence check always sends the user to login. This activity finishes and does
        // not wait for a result.
        Intent intent = intentList.getClassIntent(checkLicenseAC, ClassIDList.ClassID.LoginAC);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ClassIDList.ClassID.LoginAC.ordinal());// redirect to login activity
        checkLicenseAC.finish();// end the current activity
    }

    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each navigation here finishes this activity right after starting the next one, so no
        // result reaches this callback. It only logs.
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onActivityResult ");
    }
}
