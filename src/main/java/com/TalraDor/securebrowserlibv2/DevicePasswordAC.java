/*
 * Runs a passcode setup screen that first asks the server whether a passcode already exists, and
 * only asks the user for one when it does not. onStart shows a wait fragment and starts a
 * ServerConfigChecker request. The reply arrives in onServerConfigResult, which either finishes
 * the activity or swaps in the passcode fragment. Submitting two matching entries of at least four
 * characters sends the passcode in an HTTP GET on an AsyncTask. The activity then finishes with
 * RESULT_OK. Back presses are ignored and screen capture is disabled.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.ServerConfigCheckResultInterface;
import com.TalraDor.common.ServerConfigChecker;
import com.TalraDor.common.Utils;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@SuppressWarnings("unused")
public class DevicePasswordAC extends AppCompatActivity
                              implements View.OnClickListener, ServerConfigCheckResultInterface
{
    DebugTracing debugTracing = DebugTracing.getInstance();

    AppConfigBase appConfig = AppConfigBase.getInstance();

    private Button submitButton;
    public EditText password1;
    public EditText password2;

    /**
     * Reference to this same activity, used by the AsyncTask callback and the server result to
     * call finish and show alerts.
     */
    private DevicePasswordAC devicePasswordAC = this;

    /// fragments
    private Fragment waitFrag;
    /**
     * Both fragments live in the same container under the tags "wait" and "password", and the show
     * and hide transactions keep exactly one of them visible.
     */
    private Fragment passwordFrag;

    // server config checker
    ServerConfigChecker serverConfigChecker = null;

    public static class PasswordFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            return inflater.inflate(R.layout.devicepassword_ac, container, false);
        }
    }

    public static class WaitFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.wait, container, false);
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

        if (savedInstanceState == null)
        {
            // Fragments are added only on a fresh start; adding them again after a restore would
            // stack duplicate copies in the container.
            makeFrags();
        }
        else
        {
            // the fragment manager restored both fragments
            waitFrag = getSupportFragmentManager().findFragmentByTag("wait");
            passwordFrag = getSupportFragmentManager().findFragmentByTag("password");
        }

        // Applied on every creation, because a recreated activity gets a new window.
        Utils.disableScreenCapture(getWindow());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");

        // connect the buttons
        submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);

        password1 = (EditText)findViewById(R.id.password1);
        password2 = (EditText)findViewById(R.id.password2);

        // Runs on every onStart, so returning to this screen hides the form again and repeats the
        // server query below.
        showWaitFrag();

        // get the config
        serverConfigChecker = new ServerConfigChecker(this, this, this);
        serverConfigChecker.getConfigFromServer(null);
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.submitButton)
        {
            submitPressed();
        }
    }

    public void submitPressed()
    {
        // Surrounding spaces are dropped, so " 1234 " counts as "1234".
        String pass1 = password1.getText().toString().trim();
        String pass2 = password2.getText().toString().trim();

        // Examples: "1234" twice passes; "123" fails the length test; "1234" with "1235" fails the
        // equality test. Failure shows an alert and leaves the form in place. Length counts
        // characters, not only digits.
        if(pass1.length() < 4 || !pass1.equals(pass2))
            Utils.alertMessage(devicePasswordAC, getString(R.string._OKText_), "Passcodes should be the same and at least 4 digits", null);
        else
            sendPasswordToServer(pass1);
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

    private void makeFrags()
    {
        waitFrag = new WaitFragment();
        passwordFrag = new PasswordFragment();

        getSupportFragmentManager().beginTransaction()
            .add(R.id.container, waitFrag, "wait")
            .add(R.id.container, passwordFrag, "password")
            .commit();
    }

    /**
     * A plain commit, since both callers run while the activity is started and its state is not
     * yet saved.
     */
    private void showWaitFrag()
    {
        getSupportFragmentManager().beginTransaction()
            .show(waitFrag)
            .hide(passwordFrag)
            .commit();
    }

    private void showPasswordFrag()
    {
        // The server's reply can reach an instance that a rotation has already saved or destroyed;
        // the new instance shows its own fragments, so the old one's change may be lost.
        getSupportFragmentManager().beginTransaction()
            .show(passwordFrag)
            .hide(waitFrag)
            .commitAllowingStateLoss();
    }

    // turn off transition on exit
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // returning result from server check
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onServerConfigResult(String parentalControl,
                                     String firstName,
                                     String originalUrl,
                                     boolean lock,
                                     boolean wipe,
                                     String password,
                                     Map<String, String> allItems)
    {
        // A non-null password in the server config means a passcode is already set.
        if (password != null)
        {
            // a passcode is already set, so there is nothing to ask
            setResult(RESULT_OK, null);
            devicePasswordAC.finish();
        }
        else
            showPasswordFrag();
    }

    private void sendPasswordToServer(String password)
    {
        // Hides the form while the request runs, so it cannot be submitted again meanwhile.
        showWaitFrag();

        // Appends the query to whatever setConfigURL returns, giving for example
        // ...hwid=<id>&brand=<brand>&password=1234.
        String urlString = appConfig.setConfigURL() + "hwid=" + appConfig.getDeviceID() +
                "&brand=" + appConfig.getBrand() + "&password=" + password;

        // background task
        new httpSetConfigBackgroundTask().execute(urlString);
    }

    /**
     * doInBackground runs the blocking HTTP call off the main thread; onPostExecute runs back on
     * the main thread, where finishing the activity is allowed.
     */
    private class httpSetConfigBackgroundTask extends AsyncTask<String, Void, HttpSetConfigResult>
    {
        protected HttpSetConfigResult doInBackground(String... url)
        {
            return httpSetConfig(url[0]);
        }

        protected void onPostExecute(HttpSetConfigResult result)
        {
            // The activity finishes with RESULT_OK once the request completes, whatever the parsed
            // fields hold.
            setResult(RESULT_OK, null);
            devicePasswordAC.finish();
        }
    }

    private class HttpSetConfigResult
    {
        public boolean lock;
        public boolean wipe;
        public String password;

        public HttpSetConfigResult(boolean lock, boolean wipe, String password)
        {
            this.lock = lock;
            this.wipe = wipe;
            this.password = password;
        }
    }

    /**
     * Sends a GET to the url and builds the result from the reply text. Any exception in the
     * connection or the read leaves the defaults of false, false and null.
     */
    private HttpSetConfigResult httpSetConfig(String url)
    {
        HttpURLConnection conn = null;
        BufferedInputStream inputStream;
        HttpSetConfigResult result = new HttpSetConfigResult(false, false, null);

        try
        {
            URL objectURL = new URL(url);
            conn = (HttpURLConnection)objectURL.openConnection();
            inputStream = new BufferedInputStream(conn.getInputStream());

            // Lower-casing lets the keys match in any case, so "Lock=1" sets lock too.
            String responseString = Utils.convertStreamToString(inputStream).toLowerCase();

            if (responseString.contains("lock=1"))
                result.lock = true;
            if (responseString.contains("wipe=1"))
                result.wipe = true;

            // The search uses the lower-cased text; digits are unaffected by the case change.
            int pos = responseString.indexOf("password=");
            if (pos != -1)
            {
                int password = -1;
                String temp = null;
                try
                {
                    // Example: "password=0123&x" gives "0123&x", which splits at the first
                    // non-digit into "0123". "password=&" gives an empty first element, which
                    // makes parseInt throw.
                    temp = responseString.substring(pos + 9).split("[^0-9]")[0]; // only the digits are kept
                    // parseInt also throws for a digit run above the int range, such as
                    // "99999999999", so password stays -1.
                    password = Integer.parseInt(temp);
                }
                catch (Exception e){}

                // temp holds only digits, so a parsed value is never negative and -1 can only mean
                // failure. The string is stored rather than the int, so leading zeros survive:
                // "0123" stays "0123".
                if (password != -1)
                    result.password = temp;

            }
        }
        catch (Exception e){}
        finally
        {
            // Runs whether or not the request succeeded, releasing the connection on every path.
            if (conn != null)
                conn.disconnect();
        }

        return result;
    }

    @Override
    public void onBackPressed()
    {
        // do not allow an exit, must enter password
    }

    @Override
    public void onServerConfigCheckCertificateInvalid()
    {

    }
}
