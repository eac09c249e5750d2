/*
 * Runs an in-app browser activity around a SecureWebView. The first onStart of each instance wires
 * the URL field and toolbar buttons, then loads one of three pages: a configured home page, the
 * last history entry, or a default page. Every page start goes through MyWebClient, which updates
 * the toolbar, shows the URL in the field and checks the page. A page reached through the stored
 * whitelist URL is not checked. Otherwise the page goes to the server config check, whose
 * onServerConfigResult callback runs the phishing check, when parental control is required, or
 * straight to the phishing check. Certificate and license failures close the browser only while
 * activityInForeground is set by onResume. Finished pages are added to a history database unless
 * they belong to the phish-check server.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.appConfiguration.ClassIDList;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.LicenseChecker;
import com.TalraDor.common.LicenseCheckerResultInterface;
import com.TalraDor.common.ServerConfigCheckResultInterface;
import com.TalraDor.common.ServerConfigChecker;
import com.TalraDor.common.Utils;
import com.TalraDor.secureBrowser.PhishingCheckResultInterface;
import com.TalraDor.secureBrowser.PhishingChecker;
import com.TalraDor.secureInputLib.SecureWebView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserAC extends AppCompatActivity implements
        View.OnClickListener,
        PhishingCheckResultInterface,
        ServerConfigCheckResultInterface,
        LicenseCheckerResultInterface
{

    final String LOGTAG = BrowserAC.class.getName();

    /**
     * Set when onCreate gets a saved bundle. onStart uses it only to skip reopening the last
     * history entry, so the page that onRestoreInstanceState puts back in the WebView is kept.
     */
    private boolean restart = false;
    private LicenseChecker licenseChecker = null;
    /**
     * True between onResume and onPause. The certificate and license failure callbacks act only
     * while it is true, so a check that ends while the activity is in the background neither
     * clears registration nor closes the browser.
     */
    private boolean activityInForeground = false;
    protected EditText urlField;
    private ProgressBar progress;
    private ImageButton browserBack;
    private ImageButton browserForward;
    private ImageButton browserBookmark;
    private ImageButton browserRefresh;
    private ImageButton browserCancel;
    private ImageButton browserFavIcon;
    protected SecureWebView webView;
    protected BookmarksDatabase historyDatabase;
    protected MyWebChromeClient myWebChromeClient;
    private MyWebClient myWebClient;

    /**
     * Both checkers are created in onCreate with this activity as their callback, and they report
     * to the interface methods below.
     */
    PhishingChecker phishingChecker = null;
    ServerConfigChecker parentalConfigChecker = null;
    AppConfigBase appConfig = AppConfigBase.getInstance();
    DebugTracing debugTracing = DebugTracing.getInstance();
    ClassIntentListBase intentList = ClassIntentListBase.getInstance();

    /**
     * In dev mode, each new instance registers itself in the shared config, replacing the one
     * before.
     */
    public BrowserAC() {
        if (AppConfigBase.devMode) {
            appConfig.devModeActivity = this;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle save_inst_state) {
        // webView is looked up in onStart, so it exists whenever state is saved or restored.
        // Android calls onRestoreInstanceState after onStart.
        super.onSaveInstanceState(save_inst_state);
        // save webView state
        webView.saveState(save_inst_state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle save_inst_state) {
        super.onRestoreInstanceState(save_inst_state);
        // restore webView state
        webView.restoreState(save_inst_state);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save restart to decide what to do on start.
        restart = false;

        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: null");
        }
        else {
            restart = true;
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: NOT null");
        }

        setContentView(R.layout.activity_main);
        // The fragment that inflates the browser layout is added only on a fresh create, because
        // after recreation the fragment manager restores it. A "registration" extra equal to
        // "success" shows a one-time alert. A missing extra or any other value shows nothing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
            String regStatus = getIntent().getStringExtra("registration");
            if (regStatus!=null && regStatus.equals("success"))
                Utils.alertMessage(this, getString(R.string._OKText_),getString(R.string._RegistrationSuccessful_),null);
        }

        Utils.disableScreenCapture(getWindow());

        // create and initialize the phishingChecker and parentalConfigChecker members, with our selves as callbacks
        phishingChecker = new PhishingChecker(this,this,this);
        // A config result leads to onServerConfigResult, which then starts the phishing check. So
        // both checkers must exist before the first page starts.
        parentalConfigChecker = new ServerConfigChecker(this,this,this);
    }



    @Override
    public void finish(){
        super.finish();

        // Passing 0,0 removes the exit animation, in line with FLAG_ACTIVITY_NO_ANIMATION on the
        // child activities started here.
        overridePendingTransition(0,0);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");

        // firstStart is an instance field. The setup runs again for a recreated activity, but not
        // when onStart follows onRestart on the same instance.
        if (firstStart) {
            // do chores relevant to start of session only
            firstStart = false;


            // This part has to be after setting the content view
            webView = (SecureWebView) findViewById(R.id.webView);
            urlField = (EditText) findViewById(R.id.url);
            progress = (ProgressBar) findViewById(R.id.progress);
            browserBack = (ImageButton) findViewById(R.id.browserBack);
            browserForward = (ImageButton) findViewById(R.id.browserForward);
            browserBookmark = (ImageButton) findViewById(R.id.browserBookmark);
            browserRefresh = (ImageButton) findViewById(R.id.browserRefresh);
            browserCancel = (ImageButton) findViewById(R.id.browserCancel);
            browserFavIcon = (ImageButton) findViewById(R.id.urlIcon);


            // With dynamic branding, the brand's favicon replaces the icon next to the URL field.
            if (appConfig.isDynamicBrandEnabled()) {
                browserFavIcon.setImageDrawable(getResources().getDrawable(appConfig.getBrandingResourceRepo().getSecuredBrowserFavIconResId()));
            }

            browserBack.setOnClickListener(this);
            browserForward.setOnClickListener(this);
            browserBookmark.setOnClickListener(this);
            browserRefresh.setOnClickListener(this);
            browserCancel.setOnClickListener(this);

            progress.setVisibility(View.INVISIBLE);

            // The last record in this "history" database sets the start page below and is the
            // duplicate check in onPageFinished.
            historyDatabase = new BookmarksDatabase(this, "history");

            // This anonymous subclass adds progress-bar toggling and the myOnPageFinished hook.
            // Calling super first keeps the toolbar updates, checks and history recording. The
            // null checks cover a layout without webViewProgressbar.
            myWebClient = new MyWebClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    ProgressBar pb = (ProgressBar) BrowserAC.this.findViewById(R.id.webViewProgressbar);
                    if (pb != null) {
                        pb.setVisibility(View.INVISIBLE);
                    }
                    // Runs after the history record is written and the bar is hidden.
                    myOnPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    ProgressBar pb = (ProgressBar) BrowserAC.this.findViewById(R.id.webViewProgressbar);
                    if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                    }
                }
            };

            // onActivityResult offers every result to this client first.
            myWebChromeClient = new MyWebChromeClient(this);

            webView.setWebViewClient(myWebClient);
            webView.setWebChromeClient(myWebChromeClient);

            webView.setVerticalScrollBarEnabled(false);

            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // LOAD_NO_CACHE means each load goes to the network instead of the WebView cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            urlField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            urlField.setSingleLine();

            urlField.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the DONE action is handled. The text is loaded first, then a 500 ms
                    // timer clears focus from the field.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        urlFieldKeyboardGoPressed(urlField.getText().toString());
                        // Each press makes a new Timer, and ClearUrlFieldFocus cancels it after
                        // its single run.
                        clearUrlFieldFocusTimer = new Timer();
                        clearUrlFieldFocusTimer.schedule(new BrowserAC.ClearUrlFieldFocus(), 500);
                    }

                    // Returning false leaves the action unconsumed, so TextView still applies its
                    // default handling.
                    return false;
                }
            });

            CookieSyncManager.createInstance(getApplicationContext());
            CookieManager.getInstance().setAcceptCookie(true);
            // Session cookies are removed at startup and persistent cookies are kept. The proxy is
            // installed as the process-wide java.net CookieHandler with an accept-all policy.
            CookieManager.getInstance().removeSessionCookie();
            CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));

            // Nothing is loaded yet, so refresh and cancel start disabled, and back and forward
            // follow the empty history.
            browserRefreshEnabled(false);
            browserCancelEnabled(false);
            browserBackUpdate();
            browserForwardUpdate();

            String lastBookmark = historyDatabase.getLastBookmark();

            // specificHomePageUrl wins whenever it is set. Otherwise the last history entry opens
            // only on a fresh create, and the default page loads only when history is empty. On
            // recreation with history, nothing loads here and the restored WebView state is shown.
            if (appConfig.specificHomePageUrl != null) {
                browserLoadRequest(appConfig.specificHomePageUrl);
            }
            else {
                if (lastBookmark != null) {
                    if (!restart) browserLoadRequest(lastBookmark);
                } else {
                    browserLoadRequest(appConfig.defaultHomePageUrl());
                }
            }
        }
    }


    @Override
    public void onLicenseCheckSuccess(boolean licenseStatus) {

        debugTracing.SBLog(LOGTAG,"Browser: onLicenseCheckSuccess: activityInForeground = " + activityInForeground);

        appConfig.setMobileCertOk(true);

        appConfig.setLastRegisteredCheckTime(System.currentTimeMillis());

    }

    @Override
    public void onLicenseCheckFail() {

        debugTracing.SBLog(LOGTAG,"Browser: onLicenseCheckFail");

        appConfig.setMobileCertOk(true);

        // In the background the failure is ignored: registration state stays as it is and the
        // browser stays open.
        if(true == activityInForeground) {
            appConfig.setProgramIsRegistered(false);
            exitBrowser(null);
        }
    }

    @Override
    public void onLicenseCheckCertificateInvalid() {

        debugTracing.SBLog(LOGTAG,"Browser: onLicenseCheckCertificateInvalid");

        if(true == activityInForeground) {
            appConfig.setProgramIsRegistered(false);
            exitBrowser(null);
        }
    }

    @Override
    public void onPhishingCheckCertificateInvalid() {
        // this path is executed when phishing check fails due to certificate mismatch
        if(true == activityInForeground) {
            appConfig.setProgramIsRegistered(false);
            exitBrowser(null);
        }
    }

    @Override
    public void onPhishingCheckFailed(String url) {
        // this path is executed when phishing check failed; the URL is loaded anyway
        browserLoadRequest(url);
    }

    /**
     * Unlike the other certificate callbacks, this one ignores activityInForeground. The fatal
     * activity's result comes back through onActivityResult, with the class ID ordinal as the
     * request code.
     */
    @Override
    public void onServerConfigCheckCertificateInvalid() {
        // The certificate used for https connection do not match expected value - go to cert pinning fatal activity
        Intent intent = intentList.getClassIntent(browserAC, ClassIDList.ClassID.CertificatePinningFatalAC);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivityForResult(intent, ClassIDList.ClassID.CertificatePinningFatalAC.ordinal());
    }

    /**
     * This is the second step of the parental-control path. parentalControl becomes the phishing
     * check's second argument, while the direct path in onPageStarted passes null there.
     */
    @Override
    public void onServerConfigResult(String  parentalControl, String firstName,  String originalUrl,
                                     boolean lock, boolean wipe, String password, Map<String, String> allItems) {
        // After the config check, run the phish check with the returned URL
        phishingChecker.doPhishCheck(originalUrl,parentalControl);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        ((WebView) findViewById(R.id.webView)).onResume();
        activityInForeground = true;


        debugTracing.SBLog("lifecycle", getClass().toString() + ":onResume");
    }


    @Override
    protected void onPause(){
        super.onPause();

        WebView webView = (WebView)findViewById(R.id.webView);
        webView.onPause();         // keeps the web view inactive until the next onResume
        activityInForeground = false;
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onPause");
    }

    @Override
    protected void onStop(){
        super.onStop();

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStop");

        // Stops any load still running once the activity is no longer visible.
        webView.stopLoading();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onDestroy");

    }


    @Override
    protected void onRestart() {
        super.onRestart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onRestart");
    }


    /**
     * The View parameter matches the signature used for XML click handlers. The callbacks in this
     * class pass null.
     */
    public void exitBrowser(View view){
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView history and does not finish the activity.
        webView.goBack();
    }


    /**
     * When the WebView has no back history, the button is disabled and drawn at 30% opacity. It is
     * called after every page event, so it follows navigation.
     */
    private void browserBackUpdate()
    {
    /* back button validation and style */
        if (webView.canGoBack())
        {
            browserBack.setEnabled(true);
            browserBack.setAlpha(1.0f);
        }
        else
        {
            browserBack.setEnabled(false);
            browserBack.setAlpha(0.30f);
        }
    }

    private void browserForwardUpdate()
    {
        /* forward button validation and style */
        if (webView.canGoForward())
        {
            browserForward.setEnabled(true);
            browserForward.setAlpha(1.0f);
        }
        else
        {
            browserForward.setEnabled(false);
            browserForward.setAlpha(0.30f);
        }
    }

    /**
     * The enabled and disabled states use the same 1.0 and 0.30 alpha pair as the back and forward
     * buttons.
     */
    private void browserRefreshEnabled(boolean status)
    {
        if (status)
        {
            browserRefresh.setEnabled(true);
            browserRefresh.setAlpha(1.0f);
        }
        else
        {
            browserRefresh.setEnabled(false);
            browserRefresh.setAlpha(0.30f);
        }
    }

    private void browserCancelEnabled(boolean status)
    {
        if (status)
        {
            browserCancel.setEnabled(true);
            browserCancel.setAlpha(1.0f);
        }
        else
        {
            browserCancel.setEnabled(false);
            browserCancel.setAlpha(0.30f);
        }
    }


    /**
     * All loads in this class pass through here, and the URL reaches the WebView unchanged.
     */
    private void browserLoadRequest(String request)
    {
        webView.loadUrl(request);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.browserBack) {
            webView.goBack();
        } else if (id == R.id.browserForward) {
            webView.goForward();
        } else if (id == R.id.browserBookmark) {
            // The current URL and title go to the bookmarks screen, and its answer comes back in
            // onActivityResult.
            Intent intent = intentList.getClassIntent(BrowserAC.this,ClassIDList.ClassID.BookmarksMenuAC);
            intent.putExtra("url",webView.getUrl());
            intent.putExtra("title",webView.getTitle());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, ClassIDList.ClassID.BookmarksMenuAC.ordinal());
        } else if (id == R.id.browserRefresh) {
            webView.reload();
        } else if (id == R.id.browserCancel) {
            // Cancel leaves the toolbar as an error does: refresh enabled, cancel disabled.
            webView.stopLoading();
            browserRefreshEnabled(true);
            browserCancelEnabled(false);
            browserBackUpdate();
            browserForwardUpdate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");

        // When the chrome client consumes a result, nothing else runs, including super.
        if (myWebChromeClient.onActivityResult(requestCode, resultCode, intent)) {
            // the call was consumed by the web.chrome.client
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ClassIDList.ClassID.BookmarksMenuAC.ordinal())
        {
            // Both extras are optional. A null intent skips both, an empty or missing bookmark
            // loads nothing, and the bookmarkaction text, when present, is shown as a toast.
            String bookmark = null,bookmarkAction = null;
            if(intent != null) {
                Bundle extras = intent.getExtras();
                bookmark = extras.getString("bookmark");
                bookmarkAction = extras.getString("bookmarkaction");
            }
            if (bookmark != null && !bookmark.isEmpty())
                browserLoadRequest(bookmark);
            if (bookmarkAction != null)
                Toast.makeText(getApplicationContext(),bookmarkAction,Toast.LENGTH_SHORT).show();
        }

    }

    protected void urlFieldKeyboardGoPressed(String url)
    {
        if (url.compareToIgnoreCase("") != 0)
        {
            if (url.startsWith("http://")) {browserLoadRequest(url);}
            else if (url.startsWith("https://")) {browserLoadRequest(url);}
            else if (url.startsWith("www.")) { browserLoadRequest("http://" + url); }
            else if (url.contains(" ")) {try { browserLoadRequest("https://www.google.com/search?q="+URLEncoder.encode(url, "UTF-8"));}catch (UnsupportedEncodingException e) {}}
            else if (url.contains(".")) {browserLoadRequest("http://" + url);}
            else {try { browserLoadRequest("https://www.google.com/search?q="+URLEncoder.encode(url, "UTF-8"));}catch (UnsupportedEncodingException e) {}}
        }
    }

    /**
     * Empty hook that subclasses override. The anonymous client calls it after each finished page.
     */
    protected void myOnPageFinished(WebView view, String url)
    {

    }


    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The ids that onStart looks up come from this layout, placed in the container by the
            // transaction in onCreate.
            View rootView = inflater.inflate(R.layout.browser_ac, container, false);
            return rootView;
        }
    }



    public class MyWebClient extends WebViewClient
    {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // An error ends the load as onPageFinished does: refresh on, cancel off, and back and
            // forward refreshed.
            browserRefreshEnabled(true);
            browserCancelEnabled(false);
            browserBackUpdate();
            browserForwardUpdate();


        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // A page loaded through the whitelist service URL is stored in whiteListUrl and not
            // checked. For any other page, its URL is wrapped as that service's query. If that
            // matches the stored URL, the page is the one just whitelisted and skips the check.
            // Example: after the service URL for page P, a start for P is not checked, but any
            // other page is.
            boolean pageNeedsWhiteListing = true;

            if (!url.startsWith("https://check.browser-vendor.example/whitelist")) {
                // Do not check again if this URL was just reached through the stored white list URL
                if (whiteListUrl != null) {
                    String compareUrl = null;
                    try {
                        compareUrl = "https://check.browser-vendor.example/whitelist?url=" + URLEncoder.encode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // Do nothing
                    }
                    if (compareUrl.equals(whiteListUrl)) {
                        pageNeedsWhiteListing = false;
                    }
                }
            }
            else {
                whiteListUrl = url;
                pageNeedsWhiteListing = false;
            }

            browserRefreshEnabled(false);
            browserCancelEnabled(true);
            browserBackUpdate();
            browserForwardUpdate();
            // The field shows each started URL, which replaces what the user typed.
            urlField.setText(url);
            if (pageNeedsWhiteListing) {
                if (appConfig.isParentalControlRequired()) {
                    // ServerConfigChecker is created with onServerConfigResult as callback, which calls the phish check after the config check
                    parentalConfigChecker.getConfigFromServer(url);
                } else {
                    // otherwise the call to PhishingChecker is done directly from here
                    phishingChecker.doPhishCheck(url,null);
                }
            }
            // Logged for every page start, whether or not it was checked.
            debugTracing.SBLog("URL", url);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Loading has ended, so the toolbar flips to refresh enabled and cancel disabled.
            browserRefreshEnabled(true);
            browserCancelEnabled(false);
            browserBackUpdate();
            browserForwardUpdate();

            // Only back-to-back repeats are skipped. Loading A, A, B, A writes three records: A,
            // B, A. Pages under the phish-check server prefix are never written.
            String lastBookmark = historyDatabase.getLastBookmark();
            if (!url.startsWith(appConfig.phishLockCheckServerURLPrefix())) {
                if (lastBookmark != null) {
                    if (!lastBookmark.equals(url)) {
                        historyDatabase.createRecord(view.getTitle(), url);
                    }
                } else {
                    historyDatabase.createRecord(view.getTitle(), url);
                }
            }
        }

        @Override
        public void doUpdateVisitedHistory (WebView view, String url, boolean isReload)
        {

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            boolean continueLoadingPage = false;


            // SSL errors on any URL outside the phish-check server prefix are cancelled. For that
            // server, the DER certificate bundled in the assets is loaded. If reading or parsing
            // fails, the exception is caught, mobileCert stays null and the load is cancelled.
            if (error.getUrl().startsWith(appConfig.phishLockCheckServerURLPrefix())) {
                // Proceed only if the server certificate matches the bundled one
                SslCertificate serverCert = error.getCertificate();
                SslCertificate mobileCert = null;
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream mobileCertStream = new BufferedInputStream(getAssets().open("mobileCertNew.der"));
                    X509Certificate myMobileCert = (X509Certificate) cf.generateCertificate(mobileCertStream);
                    mobileCertStream.close();
                    mobileCert = new SslCertificate(myMobileCert);
                } catch (Exception ex) {
                }

                // The encoded certificates are compared, not their name and date text. saveState
                // holds a certificate's DER bytes on every API level (getX509Certificate needs 29).
                if (serverCert != null && mobileCert != null) {
                    if (Arrays.equals(SslCertificate.saveState(serverCert).getByteArray("x509-certificate"),
                            SslCertificate.saveState(mobileCert).getByteArray("x509-certificate")))
                        continueLoadingPage = true;
                }
            }

            if (continueLoadingPage) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }

    /**
     * Static, so it is shared by all BrowserAC instances and outlives activity recreation while
     * the process lives.
     */
    private static String whiteListUrl = null;

    /**
     * The timer task runs on the Timer's own thread, so the focus change is posted to the UI
     * thread. Cancelling the timer inside its single task ends that thread after this run.
     */
    class ClearUrlFieldFocus extends TimerTask {
        public void run() {
            clearUrlFieldFocusTimer.cancel();
            browserAC.runOnUiThread(new Runnable() {
                public void run() {
                    urlField.clearFocus();
                }
            });
        }
    }
    private Timer clearUrlFieldFocusTimer;
    /**
     * A reference to the activity that inner classes and callbacks use as their Context.
     */
    protected BrowserAC browserAC = this;
    /**
     * Cleared by the first onStart, so the view setup and first page load run once per instance.
     */
    private boolean firstStart = true;
}
