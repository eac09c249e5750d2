/*
 * Gives an EditText the same input-connection handling: one SecureInputConnection per view,
 * created on the first keyboard request, then given each new base connection through
 * restartConnection before it is returned again.
 */
package com.TalraDor.secureInputWidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.talrador.mobilesecurity.secureinput.SecureInputConnection;

/**
 * Simple extension to EditText that will return a derived InputConnection instance.
 *
 */
public class SecureEditText extends EditText
{

    /**
     * Stays null until the first onCreateInputConnection call, and from then on is reused for the
     * life of the view.
     */
    private SecureInputConnection secureInputConnection = null;

    public SecureEditText(Context context)
    {
        super(context);
    }

    public SecureEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SecureEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Both branches call super, so outAttrs is filled the same way either way.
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

}
