/*
 * Wraps a WebView so the keyboard can be handed a SecureWebViewInputConnection instead of the
 * platform's own connection. The choice rests on useSecureInput, which only the two-argument
 * constructor reads, from the useSecureInput styleable attribute; the other constructors leave it
 * false. Each constructor ends by calling setupWebView. When the keyboard asks for a connection,
 * onCreateInputConnection builds a fresh wrapper around the connection WebView would return and
 * keeps it in a field.
 */
package com.TalraDor.secureInputLib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.secureInput.SecureWebViewInputConnection;

public class SecureWebView extends WebView
{
    private static final String TAG = SecureWebView.class.getSimpleName();
    private boolean                             DEBUG                               = false;
    private SecureWebViewInputConnection       secureWebViewInputConnection;
    private boolean                            useSecureInput                       = false;
    DebugTracing debugTracing = DebugTracing.getInstance();

    public SecureWebView(Context context)
    {
        super(context);

        setupWebView(context);
    }

    public SecureWebView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // The TypedArray is recycled right after the one flag is read, and the flag defaults to
        // false when the layout does not set it.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SecureWebView);
        useSecureInput =   a.getBoolean(R.styleable.SecureWebView_useSecureInput, false);
        a.recycle();

        setupWebView(context);
    }

    public SecureWebView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);

        setupWebView(context);

    }

    public SecureWebView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes)
    {
        super(context, attributeSet, defStyleAttr, defStyleRes);

        setupWebView(context);

    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo inputConnectionEditorInfo)
    {
        if (DEBUG)
            debugTracing.SBLog(TAG, "onCreateInputConnection()");
        if (true == useSecureInput)
        {
            // A new wrapper is created on every call and replaces the previous one in the field;
            // it gets the base connection and the same EditorInfo that the superclass has already
            // filled in.
            secureWebViewInputConnection = new SecureWebViewInputConnection(this, super.onCreateInputConnection(inputConnectionEditorInfo));
            secureWebViewInputConnection.inputConnectionEditorInfo = inputConnectionEditorInfo;
            if (DEBUG)
                debugTracing.SBLog(TAG, "onCreateInputConnection() end");
            return secureWebViewInputConnection;
        }
        else
        {
            // With secure input off, the WebView's own connection is returned unchanged.
            return super.onCreateInputConnection(inputConnectionEditorInfo);
        }
    }

    public void setupWebView(Context context)
    {

    }


}
