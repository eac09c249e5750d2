/*
 * Binds the secure connection to an EditText: BaseInputConnection defaults edit that field's own
 * text, and every private command is reported as handled.
 */
package com.talrador.mobilesecurity.secureinput;

import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.talrador.mobilesecurity.utils.DebugTracing;

public class SecureInputConnection extends BaseSecureInputConnection {

    private static final String TAG = SecureInputConnection.class.getSimpleName();
    private static final boolean SHOW_DEBUG_FIELD = false;
    private boolean DEBUG = false;

    DebugTracing debugTracing;
    private TextView textView;
    private final EditText mEditText;

    public SecureInputConnection(EditText editText, InputConnection realInputConnection) {
        super(editText, true, realInputConnection);
        debugTracing = DebugTracing.getInstance();
        debugTracing.SBLog(TAG, "SecureInputConnection(): " + realInputConnection);
        mEditText = editText;
    }

    @Override
    public Editable getEditable()
    {
        // Returning the field's Editable lets the BaseInputConnection defaults, used when there is
        // no wrapped connection, change the EditText directly.
        if (mEditText != null)
            return mEditText.getEditableText();
        else
            return null;
    }



    @Override
    protected void showDebugFakeTextUIThread(String text) {
        super.showDebugFakeTextUIThread(text);
    }

    @Override
    protected void showDebugEncrytedText(String text) {
    }


    /**
     * Returns true even for actions the handler does not recognise, so the input method sees every
     * private command as accepted.
     */
    @Override
    public boolean performPrivateCommand(String action, Bundle data)
    {
        if (DEBUG) debugTracing.SBLog(TAG, "performPrivateCommand " + action);

        super.performPrivateCommand(action, data);
        return true;
    }
}
