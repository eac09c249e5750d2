package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.TalraDor.appConfiguration.ClassIDList;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

//***************************************************************************
//  Class(es):  BrowserIntroAC
//
//  Description:
//      AppCompatActivity to display get started message and on acknowledgement launch main browser.
//
//  Public Methods Used In This Class
//
//      finish
//      onCreate
//      onActivityResult
//      onBackPressed
//      onClick
//      onStart
//      onResume
//      onPause
//      onStop
//      onDestroy
//      onRestart
//
//***************************************************************************

public class BrowserIntroAC extends AppCompatActivity implements View.OnClickListener {

    //***********************************************************************
    //  Inner Class(es):  PlaceholderFragment
    //
    //  Description:
    //      Hosts the intro screen layout.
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
            // container itself; passing true would attach it twice.
            return inflater.inflate(R.layout.browser_intro_ac, container, false);
        }
    }

    // Private Data Members
    DebugTracing debugTracing = DebugTracing.getInstance();     // reference to the DebugTracing object

    /**
     * This field is null until the first onStart assigns it.
     */
    private Button introOkButton;                               // reference to the introOkButton widget
    /**
     * This is the instance of the first ClassIntentListBase subclass ever constructed, and it is
     * null if none has been created yet.
     */
    ClassIntentListBase intentList = ClassIntentListBase.getInstance();// reference to the ClassIntentListBase

    //**********************************************************************
    //  Method:      onCreate
    //
    //  Description:
    //      This is the 'main' method, which just performs the tasks below:
    //
    //          1) Displays the get started screen
    //
    //**********************************************************************

    // onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on a fresh launch and non-null when the activity is
        // re-created from saved state. The branch only changes what is logged.
        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onCreate: null");
        } else {
            debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onCreate: NOT null");
        }

        setContentView(R.layout.activity_main);
        // The fragment is added only on a fresh launch. On re-creation the fragment manager
        // restores the existing fragment, and adding another would stack a second intro view in
        // the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // Only the exact extra value "success" shows the alert. A missing extra or any other value
        // shows nothing.
        String registration = getIntent().getStringExtra("registration");
        if(registration != null && registration.equals("success")) {
            Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._RegistrationSuccessful_), null);
        }
        // This runs on every create, re-creation included, so the intro screen is never captured.
        Utils.disableScreenCapture(getWindow());
    }

    // finish
    @Override
    public void finish() {
        // Zero for both the enter and exit animation makes screens swap with no transition. Every
        // finish path, including the one in onClick, goes through here.
        super.finish();
        overridePendingTransition(0, 0);
    }

    // onStart
    @Override
    protected void onStart() {
        super.onStart();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onStart");
        // The button is in the fragment layout, so this lookup needs the fragment view attached by
        // onStart. It is repeated on each start, so the listener is set again after onRestart.
        introOkButton = (Button)findViewById(R.id.introOkButton);
        introOkButton.setOnClickListener(this);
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

    // onClick
    public void onClick(View v) {
        // Only the intro button is handled. Any other view that uses this listener is ignored.
        if(v.getId() == R.id.introOkButton) {//introduction was acknowledged so launch the browser
            Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.BrowserAC);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The request code is the ClassID ordinal. This activity finishes straight away, so no
            // result ever reaches onActivityResult here.
            startActivityForResult(intent, ClassIDList.ClassID.BrowserAC.ordinal());// launch the browser activity
            finish();// end the current activity
        }
    }

    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onActivityResult ");
    }
}
