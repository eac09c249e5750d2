package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

//***************************************************************************
//  Class(es):  CertificatePinningFatalAC
//
//  Description:
//      AppCompatActivity to explain that the certificate path problem has occurred and
//      the app cannot be used.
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
//
//***************************************************************************

public class CertificatePinningFatalAC extends AppCompatActivity {

    //***********************************************************************
    //  Inner Class(es):  PlaceholderFragment
    //
    //  Description:
    //      Hosts the certificate pinning failure screen layout.
    //
    //***********************************************************************

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Fragments need a public no-argument constructor so the fragment manager can re-create
         * this one after a configuration change or a restore from saved state.
         */
        public PlaceholderFragment() {
        }

        // Layout inflation
        @Override
        public View onCreateView(
                LayoutInflater inflater,        // Instantiates layout
                ViewGroup container,           // Container for layout
                Bundle savedInstanceState      // State-saving data
        ) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.certificate_pinning_fatal_ac, container, false);
        }
    }

    /**
     * This is the shared tracing object and is used only for lifecycle logging in this class.
     */
    DebugTracing debugTracing = DebugTracing.getInstance();     // reference to the DebugTracing object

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

        // All of these activities share the activity_main container layout. Only the fragment
        // layout tells one screen from another.
        setContentView(R.layout.activity_main);
        // The fragment is added only on a fresh launch. On re-creation the restored fragment
        // already fills the container, and adding again would duplicate it.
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
        // Zero for both animations makes the screen close with no transition.
        super.finish();
        overridePendingTransition(0, 0);
    }

    // onStart
    @Override
    protected void onStart() {
        super.onStart();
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

    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No activity is started from here, so this callback is reached only through the
        // superclass dispatch. It just logs.
        super.onActivityResult(requestCode, resultCode, data);
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onActivityResult ");
    }
}
