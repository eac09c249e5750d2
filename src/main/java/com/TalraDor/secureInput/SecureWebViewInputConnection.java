package com.TalraDor.secureInput;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.TalraDor.secureInputLib.SecureWebView;
import com.talrador.mobilesecurity.secureinput.BaseSecureInputConnection;

/**
 * The secure keyboard's connection to a SecureWebView's focused field: the WebView's own connection
 * (null when no editable field has focus) wrapped so the keyboard's encrypted text is decrypted.
 */
public class SecureWebViewInputConnection extends BaseSecureInputConnection {

    /** The EditorInfo the WebView filled for this connection. */
    public EditorInfo inputConnectionEditorInfo;

    /**
     * realInputConnection may be null and is passed on unchanged. inputConnectionEditorInfo is not
     * set here, so whoever creates the connection fills it.
     */
    public SecureWebViewInputConnection(SecureWebView webView, InputConnection realInputConnection) {
        super(webView, false, realInputConnection);
    }
}
