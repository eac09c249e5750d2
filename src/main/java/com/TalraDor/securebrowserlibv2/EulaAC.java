/*
 * Shows the licence agreement screen and blocks leaving it by the back button until the user
 * accepts. Decline only shows an alert and leaves the screen open. Accept records acceptance in
 * the shared AppConfigBase. It then starts the no-internet screen or the update-check screen,
 * depending on current connectivity, and finishes so the agreement screen leaves the back stack.
 * Screen capture is disabled while it is shown.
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

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.appConfiguration.ClassIDList;
import com.TalraDor.common.AndroidSystem;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

@SuppressWarnings("unused")
public class EulaAC extends AppCompatActivity implements View.OnClickListener
{
    DebugTracing debugTracing = DebugTracing.getInstance();
    /**
     * Maps ClassIDList identifiers to intents for the screens this activity opens.
     */
    ClassIntentListBase intentList = ClassIntentListBase.getInstance();
    AppConfigBase appConfig = AppConfigBase.getInstance();

    private Button acceptButton;
    private Button rejectButton;

    public static class PlaceholderFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.eula_ac, container, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: null");
        else
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: NOT null");

        setContentView(R.layout.activity_main);

        // Added only on a fresh start, because the fragment manager restores the fragment itself
        // after recreation; adding it again would duplicate it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
            .add(R.id.container, new PlaceholderFragment())
            .commit();
        }

        Utils.disableScreenCapture(getWindow());
    }

    // turn off transition on exit
    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish so that the closing transition is replaced with none.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");

        // connect the buttons
        acceptButton = (Button)findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(this);

        rejectButton = (Button)findViewById(R.id.rejectButton);
        rejectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if(id == R.id.acceptButton)
            eulaAccepted();
        else if (id == R.id.rejectButton)
            eulaDeclined();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onPause");
    }

    @Override
    protected void onStop()
    {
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
    protected void onRestart()
    {
        super.onRestart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onRestart");
    }

    @Override
    public void onBackPressed()
    {
        // Don't do anything, until they choose accept or decline
    }

    private void eulaDeclined()
    {
        // Only an alert is shown; the activity stays open, so the user remains on the agreement
        // screen.
        Utils.alertMessage(this, getString(R.string._OKText_), getString(R.string._DeclineSelected_), null);
    }

    private void eulaAccepted()
    {
        // Acceptance is recorded before either branch, so it holds whichever screen follows.
        appConfig.eulaAccepted();

        // With no network the next screen is NoInternetAC; otherwise it is UpdateCheckAC.
        if(!AndroidSystem.isNetworkConnected(this))
        {
            Intent startIntent = intentList.getClassIntent(this, ClassIDList.ClassID.NoInternetAC);

            // The no-animation flag, together with the finish override, keeps the switch between
            // screens without a transition.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The request code is the ordinal of the ClassID of the screen being started.
            startActivityForResult(startIntent, ClassIDList.ClassID.NoInternetAC.ordinal());
        }
        else
        {
            Intent startIntent = intentList.getClassIntent(this, ClassIDList.ClassID.UpdateCheckAC);

            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(startIntent, ClassIDList.ClassID.UpdateCheckAC.ordinal());
        }

        // Finishing right after the start removes the agreement screen from the back stack, so
        // back from the next screen does not return to it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");
    }

}
