package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Chrome client of the browser screen: shows the page load progress in R.id.progress and lets a
 * page's file input pick a file; the picker's answer comes back through onActivityResult.
 */
public class MyWebChromeClient extends WebChromeClient {
    static final int FILE_CHOOSER_REQUEST = 1000;   // above every ClassID ordinal used as a request code

    private final BrowserAC browserAC;
    private ValueCallback<Uri[]> filePathCallback = null;

    public MyWebChromeClient(BrowserAC browserAC) {
        this.browserAC = browserAC;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progress = (ProgressBar) browserAC.findViewById(R.id.progress);
        if (progress != null) {
            progress.setProgress(newProgress);
            // At 100 the bar becomes INVISIBLE, so it keeps its space and the page does not shift
            // when loading starts again.
            progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only one chooser can be pending. The earlier page is answered with null, so its callback
        // is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        browserAC.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
        // Returning true tells the WebView this client will deliver the callback's answer.
        return true;
    }

    /**
     * Returns true when the result was the file chooser's, which is then handed to the page.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) {
            return false;
        }
        // parseResult gives null when the user cancels, and the page then sees no file chosen.
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
        // The callback is cleared so a later result with the same code is ignored.
        filePathCallback = null;
        return true;
    }
}
