/*
 * On a fresh creation, runs UpdateChecker only if the update check interval has passed since the
 * last stored server check. Otherwise it behaves as if no update were needed. Every result ends in
 * start(), which opens the chosen screen with that screen's ordinal as request code and finishes
 * this one. Back does nothing, so the user cannot leave while the check runs.
 */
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
import com.TalraDor.common.UpdateCheckResultInterface;
import com.TalraDor.common.UpdateChecker;
import com.TalraDor.common.Utils;
import com.talrador.mobilesecurity.utils.DebugTracing;

import java.util.concurrent.Callable;

/**
 * Runs the update check (common/UpdateChecker) at most once per update check interval, then goes
 * on: a mandatory update to MandatoryUpdateAC, a certificate failure to CertificatePinningFatalAC,
 * otherwise (a recommended update after telling the user) to RootDetectedAC on a rooted device
 * whose warning is still wanted, else to the licence check.
 */
public class UpdateCheckAC extends AppCompatActivity implements UpdateCheckResultInterface {

    public static class PlaceholderFragment extends Fragment {
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.update_check_ac, container, false);
        }
    }

    DebugTracing debugTracing = DebugTracing.getInstance();
    AppConfigBase appConfig = AppConfigBase.getInstance();
    ClassIntentListBase intentList = ClassIntentListBase.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate");
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
            // With an interval of 86400 seconds, a last check 90000 seconds ago runs
            // UpdateChecker, while one 3600 seconds ago is skipped. A recreated activity skips
            // this whole block.
            if (Utils.getTimeIntervalFromNowSecs(appConfig.getLastUpdateCheckTime()) >= appConfig.getUpdateCheckIntervalSecs()) {
                new UpdateChecker(this, this, this).updateCheck();
            } else {
                // false marks a skipped check, so the stored time stays as it is and the interval
                // keeps counting from the last server answer.
                onUpdateNoUpdateNeeded(false);
            }
        }
        Utils.disableScreenCapture(getWindow());
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onUpdateNoUpdateNeeded(boolean byserver) {
        if (byserver) {
            // Stored in milliseconds since the epoch; only a server answer restarts the interval.
            appConfig.setLastUpdateCheckTime(System.currentTimeMillis());
        }
        next();
    }

    @Override
    public void onUpdateRecommended() {
        // next() is handed to the alert as its callback, so the flow goes on from the alert rather
        // than from this method.
        Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._UpdateRecommendedMessage_), new Callable<Void>() {
            @Override
            public Void call() {
                next();
                return null;
            }
        });
    }

    @Override
    public void onUpdateMandatory() {
        start(ClassIDList.ClassID.MandatoryUpdateAC);
    }

    @Override
    public void onUpdateCertificateInvalid() {
        start(ClassIDList.ClassID.CertificatePinningFatalAC);
    }

    private void next() {
        // All four must hold: the warning is enabled, detection is not skipped, the user has not
        // pressed OK in RootDetectedAC, and the device tests as rooted. isRooted comes last, so
        // the root probe runs only when the others pass.
        if (appConfig.isRootDetectionAlertNeeded() && !appConfig.isSkipRootDetection()
                && !appConfig.isDeviceRootedIgnored() && appConfig.isRooted()) {
            start(ClassIDList.ClassID.RootDetectedAC);
        } else {
            start(ClassIDList.ClassID.CheckLicenseAC);
        }
    }

    private void start(ClassIDList.ClassID id) {
        Intent intent = intentList.getClassIntent(this, id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, id.ordinal());
        finish();
    }
}
