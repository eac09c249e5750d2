/*
 * Wraps a view's real InputConnection so that, once a secure keyboard has started its key
 * exchange, only text decrypted through private commands reaches the field. Most editing calls are
 * forwarded to the wrapped connection, or to the BaseInputConnection defaults when none was
 * supplied. Private commands go to a SecureInputConnectionHandler, which decrypts the keyboard's
 * text, prefixes it with a marker and feeds it back through commitText or setComposingText here.
 * Those methods recognise the marker, strip it and forward the plain text, while unmarked text is
 * swallowed during encryption. restartConnection resets the handler's key state, so each new
 * connection needs a fresh handshake.
 */
package com.talrador.mobilesecurity.secureinput;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.talrador.mobilesecurity.utils.DebugTracing;

public abstract class BaseSecureInputConnection extends BaseInputConnection {

    private static final String TAG = BaseSecureInputConnection.class.getSimpleName();
    private boolean DEBUG = false;

    protected InputConnection originalInputConnection;
    private final int SCRAMBLED_TEXT_MAX_CHAR = 9;
    DebugTracing debugTracing;
    private String scrambledText = "";
    private View mView;
    private SecureInputConnectionHandler secureInputConnectionHandler;

    public BaseSecureInputConnection(View mView, boolean fullEditor, InputConnection realInputConnection) {
        super(mView, fullEditor);
        debugTracing = DebugTracing.getInstance();
        this.mView = mView;
        this.originalInputConnection = realInputConnection;
        // The handler is given this connection so that its decrypted text re-enters through
        // commitText and setComposingText below.
        secureInputConnectionHandler = new SecureInputConnectionHandler(mView, this);
        if (DEBUG)
            debugTracing.SBLog(TAG, "BaseSecureInputConnection(): " + realInputConnection);
    }

    /**
     * Called when the view recreates its connection: key state is cleared before the new wrapped
     * connection is installed, so encryption stays off until the keyboard repeats the handshake.
     */
    public void restartConnection(InputConnection realInputConnection)
    {
        secureInputConnectionHandler.onCreateInputConnection();
        this.originalInputConnection = realInputConnection;
    }

    /**
     * Each forwarding method prefers the wrapped connection and uses the BaseInputConnection
     * default only when it is null; that default works on getEditable().
     */
    @Override
    public boolean performEditorAction(int actionCode) {
        if (originalInputConnection == null)
            return super.performEditorAction(actionCode);
        else
            return originalInputConnection.performEditorAction(actionCode);
    }


    @Override
    public CharSequence getSelectedText(int flags) {
        if (originalInputConnection == null)
            return super.getSelectedText(flags);
        else
            return originalInputConnection.getSelectedText(flags);
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        if (originalInputConnection == null)
            return super.getTextAfterCursor(n, flags);
        else
            return originalInputConnection.getTextAfterCursor(n, flags);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (originalInputConnection == null)
            return super.getExtractedText(request, flags);
        else
            return originalInputConnection.getExtractedText(request, flags);
    }

    @Override
    public boolean setSelection(int start, int end) {
        if (originalInputConnection == null)
            return super.setSelection(start, end);
        else
            return originalInputConnection.setSelection(start, end);
    }

    @Override
    public CharSequence getTextBeforeCursor(int length, int flags) {
        if (originalInputConnection == null)
            return super.getTextBeforeCursor(length, flags);
        else
            return originalInputConnection.getTextBeforeCursor(length, flags);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        if (originalInputConnection == null)
            return super.deleteSurroundingText(beforeLength, afterLength);
        else
            return originalInputConnection.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        if (originalInputConnection == null)
            return super.setComposingRegion(start, end);
        else
            return originalInputConnection.setComposingRegion(start, end);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // Marked text came from the handler's decryption; any other text is handed to the debug
        // hook before the checks below.
        if (!secureInputConnectionHandler.isTextFromPrivateInterface(text)) {
            String textStr = StringUtils.charSequenceToString(text);
            showDebugFakeText(textStr);
        }

        // While encryption is on, unmarked text is dropped yet reported as handled by returning
        // true, so the keyboard's plain composing text never reaches the field.
        if (true == secureInputConnectionHandler.isComposingTextEncrypted(text)) {
            if (DEBUG) debugTracing.SBLog(TAG, "text contains a fake key code");
            return true;
        }

        // Strips the marker, so the marker followed by abc becomes abc; unmarked text passes
        // through unchanged as a string.
        text = secureInputConnectionHandler.getClearText(text);

        if (originalInputConnection == null)
            return super.setComposingText(text, newCursorPosition);
        else
            return originalInputConnection.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        boolean isTextCryptedWithFakeKeyCode = secureInputConnectionHandler.isCommitTextEncrypted(text);
        if (!secureInputConnectionHandler.isTextFromPrivateInterface(text)) {
            String textStr = StringUtils.charSequenceToString(text);
            showDebugFakeText(textStr);
        }

        // Same rule as setComposingText: while encryption is on, text without the marker is
        // swallowed and true is returned.
        if (true == isTextCryptedWithFakeKeyCode) {
            if (DEBUG) debugTracing.SBLog(TAG, "text contains a fake key code");
            return true;
        }

        text = secureInputConnectionHandler.getClearText(text);

        if (originalInputConnection == null)
            return super.commitText(text, newCursorPosition);
        else
            return originalInputConnection.commitText(text, newCursorPosition);
    }


    /**
     * Key events skip both the wrapped connection and the encryption checks and go to the
     * BaseInputConnection default.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if (DEBUG) debugTracing.SBLog(TAG, "sendKeyEvent");
        return super.sendKeyEvent(event);
    }

    /**
     * The key exchange and the encrypted text both arrive here; the handler's return value tells
     * whether it knew the action.
     */
    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        return secureInputConnectionHandler.myPerformPrivateCommand(action, data);
    }


    /**
     * Posts to the view's UI thread, so the view's context need not be an Activity.
     */
    protected void showDebugFakeText(String text) {
        mView.post(new MyRunOnUIRunnable(text));
    }

    /**
     * Hook that runs on the UI thread with unmarked text; it is empty here and may be overridden.
     */
    protected void showDebugFakeTextUIThread(String text) {
    }

    protected void showDebugEncrytedText(String text) {
    }


    /**
     * Carries the text to the UI thread for showDebugFakeTextUIThread.
     */
    class MyRunOnUIRunnable implements Runnable {
        String text;

        public MyRunOnUIRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            showDebugFakeTextUIThread(this.text);
        }
    }

}
