/*
 * Makes an AutoCompleteTextView hand the keyboard a SecureInputConnection in place of its own
 * input connection. Each view keeps one SecureInputConnection: the first request creates it around
 * the base connection, and later requests pass it the fresh base connection through
 * restartConnection, so the same object is returned every time.
 */
package com.TalraDor.secureInputWidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AutoCompleteTextView;

import com.talrador.mobilesecurity.secureinput.SecureInputConnection;

/**
 * Simple extension to AutoCompleteTextView that will return a derived InputConnection instance.
 *
 */
public class SecureAutoCompleteTextView extends AutoCompleteTextView
{

    private SecureInputConnection secureInputConnection = null;

    public SecureAutoCompleteTextView(Context context)
    {
        super(context);
    }

    public SecureAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SecureAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Both branches still ask the superclass for a new connection, and that call also fills
        // outAttrs for the keyboard.
        if (secureInputConnection == null)
        {
            secureInputConnection = new SecureInputConnection(this, super.onCreateInputConnection(outAttrs));
        }
        else
        {
            secureInputConnection.restartConnection(super.onCreateInputConnection(outAttrs));
        }
        return secureInputConnection;

    }

} // class SecureAutoCompleteTextView
