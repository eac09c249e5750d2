/*
 * Shows the mandatory_update_ac layout inside the activity_main container through
 * PlaceholderFragment, on a window that blocks screen capture and a screen the back key cannot
 * leave. The remaining lifecycle methods only log the event name through DebugTracing.
 */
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

public class MandatoryUpdateAC extends AppCompatActivity {

    DebugTracing debugTracing = DebugTracing.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: null");
        } else {
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: NOT null");
        }

        setContentView(R.layout.activity_main);

        // Only on a fresh start, since after recreation the fragment manager restores the existing
        // fragment and a second add would stack it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // Applied on every create, including recreation, so screenshots stay blocked.
        Utils.disableScreenCapture(getWindow());
    }

    public void finish() {
        super.finish();
        // Zero for both animations turns off the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onRestart");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other screens are only logged; nothing here acts on them.
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");
    }

    /**
     * Empty body, so the back key does nothing and the screen cannot be dismissed that way.
     */
    public void onBackPressed() {

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.mandatory_update_ac, container, false);
            return rootView;
        }
    }
}
