/*
 * Shows an informational screen. onCreate places a fragment that inflates browser_info_ac into the
 * container and blocks screen capture. onStart wires the OK button. Both OK and Back finish the
 * activity without an exit animation, and the other lifecycle methods only log through
 * DebugTracing.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

public class BrowserInfoAC extends AppCompatActivity
        implements View.OnClickListener
{

    private Button introOkButton;
    DebugTracing debugTracing = DebugTracing.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: null");
        }
        else {
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: NOT null");
        }
        setContentView(R.layout.activity_main);
        // Added only on a fresh create. After recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        Utils.disableScreenCapture(getWindow());

    }



    @Override
    public void finish(){
        super.finish();

        // Passing 0,0 suppresses the closing transition animation.
        overridePendingTransition(0,0);
    }


    @Override
    protected void onStart(){
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");

        // The button belongs to the fragment layout, so it is looked up in onStart, not onCreate.
        // It is looked up and bound again on every start.
        introOkButton = (Button) findViewById(R.id.introOkButton);
        introOkButton.setOnClickListener(this);

    }


    @Override
    protected void onResume(){
        super.onResume();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onResume");
    }


    @Override
    protected void onPause(){
        super.onPause();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStop");
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onDestroy");
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onRestart");
    }


    @Override
    public void onBackPressed() {
        // Back and the OK button act the same: both simply finish.
        finish();
    }


    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.introOkButton)
        {
            finish();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // This class starts no activities itself, so the result is only passed to super and
        // logged.
        super.onActivityResult(requestCode, resultCode, intent);

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");
    }


    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.browser_info_ac, container, false);
            return rootView;
        }
    }

}
