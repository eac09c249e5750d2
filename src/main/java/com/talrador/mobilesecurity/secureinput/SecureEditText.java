/*
 * An AppCompatEditText whose input method talks to a SecureInputConnection instead of the default
 * connection, so the secure-keyboard handshake and decryption handled there apply to this field.
 */
package com.talrador.mobilesecurity.secureinput;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class SecureEditText extends AppCompatEditText {

    //TalraDor object to set and handle secure input connection
    private SecureInputConnection secureInputConnection = null;
    
    public SecureEditText(Context context) {
        super(context, null, 0);
    }

    public SecureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecureEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // One SecureInputConnection is kept for the view's lifetime; each later request only swaps
        // in the newly created default connection and resets the key state.
        if (secureInputConnection==null)
            secureInputConnection = new SecureInputConnection(this, super.onCreateInputConnection(outAttrs));
        else
            secureInputConnection.restartConnection(super.onCreateInputConnection(outAttrs));

        return secureInputConnection;

    }
}
