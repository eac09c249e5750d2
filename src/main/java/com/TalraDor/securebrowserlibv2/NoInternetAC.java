/*
 * Shows the no-internet layout inside activity_main's container and listens for connectivity
 * broadcasts while the screen is started. Each broadcast re-checks the network through
 * AndroidSystem. Once connected, OnInternetConnectivityRestored opens UpdateCheckAC and finishes
 * this screen. The receiver lives from onStart to onStop, so changes while the screen is hidden
 * are not seen until it starts again.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.TalraDor.appConfiguration.ClassIDList;
import com.TalraDor.common.AndroidSystem;
import com.TalraDor.common.Utils;
import com.talrador.mobilesecurity.utils.DebugTracing;

/**
 * Shown when the start needs the network and there is none; once the connection is back it goes on
 * to the update check, as EulaAC does when it is online.
 */
public class NoInternetAC extends AppCompatActivity implements ConnectivityChangeInterface {

    public static class PlaceholderFragment extends Fragment {
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.no_internet_ac, container, false);
        }
    }

    DebugTracing debugTracing = DebugTracing.getInstance();
    ClassIntentListBase intentList = ClassIntentListBase.getInstance();

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AndroidSystem.isNetworkConnected(context)) {
                OnInternetConnectivityRestored();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate");
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        Utils.disableScreenCapture(getWindow());
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make the switch instant, matching FLAG_ACTIVITY_NO_ANIMATION on the
        // outgoing intent.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");
        // a sticky broadcast answers at once with the current state
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStop");
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void OnInternetConnectivityRestored() {
        // Several "connected" broadcasts can arrive before the finish takes effect; this guard
        // makes UpdateCheckAC start only once.
        if (isFinishing()) return;
        Intent intent = intentList.getClassIntent(this, ClassIDList.ClassID.UpdateCheckAC);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ClassIDList.ClassID.UpdateCheckAC.ordinal());
        finish();
    }
}
