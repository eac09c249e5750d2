/*
 * Shows the root warning layout in activity_main's container, and onStart makes this activity the
 * OK button's click listener. A click records in AppConfigBase that the warning was ignored, which
 * UpdateCheckAC's next() checks so later starts skip this screen. It then opens CheckLicenseAC and
 * finishes.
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
import com.TalraDor.common.Utils;
import com.talrador.mobilesecurity.utils.DebugTracing;

/**
 * Warns that the device is rooted. OK stores that the user ignores the warning and goes on to the
 * licence check; Back leaves.
 */
public class RootDetectedAC extends AppCompatActivity implements View.OnClickListener {

    public static class PlaceholderFragment extends Fragment {
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.root_detected_ac, container, false);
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
        // Added only on first creation, because after recreation the fragment manager restores the
        // fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        Utils.disableScreenCapture(getWindow());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button belongs to the fragment's layout, which the committed transaction inflates
        // after onCreate returns, so it is looked up here. The listener is set again on each
        // start.
        findViewById(R.id.okButton).setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        // Set before leaving, so any later pass through UpdateCheckAC goes straight to the licence
        // check.
        appConfig.setDeviceRootedIgnored(true);
        Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.CheckLicenseAC);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ClassIDList.ClassID.CheckLicenseAC.ordinal());
        finish();
    }
}
