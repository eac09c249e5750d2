/*
 * Runs the app side of a key exchange with a secure keyboard over input method private commands
 * and decrypts the text the keyboard sends. The keyboard's handshake action turns encryption on,
 * creates a key pair and sends the public key back through InputMethodManager. The keyboard's
 * public key then yields the shared secret. Later commitText and setComposingText actions carry
 * encrypted text that is decrypted, prefixed with a marker and passed to the owning connection.
 * Actions must arrive in that order, since each step uses keys set by the one before it;
 * onCreateInputConnection resets all of it.
 */
package com.talrador.mobilesecurity.secureinput;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

import com.TalraDor.common.Utils;
import com.talrador.mobilesecurity.utils.DebugTracing;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public class SecureInputConnectionHandler {

    private static final String TAG = SecureInputConnectionHandler.class.getSimpleName();
    private final View mView;

    private boolean DEBUG = false;
    private final boolean DEBUG_MODE_SHOW_RANDOM_TEXT = false;

    /**
     * Set by the handshake action and cleared by clearCrypto; while it is false, all text counts
     * as unencrypted.
     */
    private boolean encrypt = false;
    private KeyPair keyPair = null;
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;
    private PublicKey remotePublicKey = null;
    private SecretKey secretKey = null;


    private com.TalraDor.secureInput.SecureKeyboardCrypto crypto = null;

    /**
     * Prefix put on decrypted text; its presence lets the connection tell decrypted text from text
     * the keyboard sent directly.
     */
    private final String UNENCRYPTED_TEXT_ID = "12lkj4%23$$e:";
    private final BaseInputConnection inputConnection;

    DebugTracing debugTracing;

    public SecureInputConnectionHandler(View mView, BaseInputConnection baseInputConnection) {
        debugTracing = DebugTracing.getInstance();
        this.mView = mView;
        this.inputConnection = baseInputConnection;
        if (DEBUG)
            debugTracing.SBLog(TAG, "SecureInputConnectionHandler().. Input connection: " + baseInputConnection);
    }

    /**
     * Builds a fresh key pair on every handshake, so a repeated handshake discards the earlier
     * keys.
     */
    private void setupCrypto() {
        crypto = new com.TalraDor.secureInput.SecureKeyboardCrypto();
        keyPair = crypto.generateDHKeyPair();

        privateKey = keyPair.getPrivate();
        publicKey = keyPair.getPublic();
    }

    /**
     * Forgets every key and turns encryption off, so the next connection stays unencrypted until a
     * new handshake.
     */
    private void clearCrypto()
    {
        keyPair = null;
        privateKey = null;
        publicKey = null;
        remotePublicKey = null;
        secretKey = null;
        crypto = null;
        encrypt = false;
    }

    public void onCreateInputConnection()
    {
        if (DEBUG) debugTracing.SBLog(TAG, "onCreateInputConnection");

        clearCrypto();
    }


    public boolean myPerformPrivateCommand(String action, Bundle data) {

        InputMethodManager imm = (InputMethodManager) mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (DEBUG) debugTracing.SBLog(TAG, "performPrivateCommand " + action);
        // Encryption turns on before the keyboard's key arrives, so plain text sent in between is
        // already dropped.
        if (action.equals("com.TalraDor.securekeyboard")) {
            encrypt = true;

            //Generate local keys first
            setupCrypto();

            Bundle dataSource = new Bundle();
            dataSource.putByteArray("remotePublicKey", publicKey.getEncoded());

            if (DEBUG) debugTracing.SBLog(TAG, "Sending com.TalraDor.securekeyboard:remotePublicKey to keyboard");
            imm.sendAppPrivateCommand(mView, "com.TalraDor.securekeyboard:remotePublicKey", dataSource );
            if (DEBUG) debugTracing.SBLog(TAG, "Sent com.TalraDor.securekeyboard:remotePublicKey to keyboard");
        }
        else if (action.equals("com.TalraDor.securekeyboard:remotePublicKey")) {
            byte[] bytes = data.getByteArray("remotePublicKey");
            remotePublicKey = crypto.generateDHPublicKey(bytes);
            secretKey = crypto.generateDHSecretKey(privateKey, remotePublicKey);
        } else if (action.equals("commitText")) {
            String encryptedText = data.getString("encryptedText");
            int newCursorPosition = data.getInt("newCursorPosition");
            if (DEBUG) debugTracing.SBLog(TAG, "encryptedText = " + encryptedText);
            String clearText = null;
            // If decryption fails, clearText stays null and nothing is committed.
            try {
                clearText = crypto.decrypt(secretKey, encryptedText);

            } catch (com.TalraDor.secureInput.SecureKeyboardCrypto.CryptoException e) {
                e.printStackTrace();
            }
            if (clearText != null) commitClearText(clearText, newCursorPosition);
        } else if (action.equals("setComposingText")) {
            String encryptedText = data.getString("encryptedText");
            int newCursorPosition = data.getInt("newCursorPosition");
            if (DEBUG) debugTracing.SBLog(TAG, "encryptedText = " + encryptedText);
            String clearText = null;
            try {
                clearText = crypto.decrypt(secretKey, encryptedText);

            } catch (com.TalraDor.secureInput.SecureKeyboardCrypto.CryptoException e) {
                e.printStackTrace();
            }
            if (clearText != null) setComposingClearText(clearText, newCursorPosition);
        } else {
            // An unknown action returns false, though SecureInputConnection still reports it to
            // the input method as handled.
            return false;
        }
        return true;
    }



     /**
      * Calls the owning connection rather than the wrapped one, so the text passes the marker
      * check; for example, decrypted hi is sent as the marker followed by hi.
      */
     protected boolean commitClearText(String clearText, int newCursorPosition)
    {
        return this.inputConnection.commitText(UNENCRYPTED_TEXT_ID + clearText, newCursorPosition);
    }

    protected boolean setComposingClearText(String clearText, int newCursorPosition)
    {
        return this.inputConnection.setComposingText(UNENCRYPTED_TEXT_ID + clearText, newCursorPosition);
    }


    /**
     * Removes the marker's length from the front whenever the marker appears anywhere; decrypted
     * text always has it at the front, because commitClearText and setComposingClearText prepend
     * it.
     */
    public String getClearText(CharSequence text) {
        String retString = Utils.charSequenceToString(text);
        if (retString.contains(UNENCRYPTED_TEXT_ID)) {
            retString = retString.substring(UNENCRYPTED_TEXT_ID.length());
        }
        return retString;
    }


    public boolean isCommitTextEncrypted(CharSequence text)
    {
        return isTextEncrypted(text);
    }

    public boolean isComposingTextEncrypted(CharSequence text)
    {
        return isTextEncrypted(text);
    }

    /**
     * True for any text containing the marker, so such text skips the debug hook.
     */
    public boolean isTextFromPrivateInterface(CharSequence text)
    {
        String textStr = Utils.charSequenceToString(text);
        if (textStr.contains(UNENCRYPTED_TEXT_ID))
            return true;

        return false;
    }


    /**
     * With encryption off, nothing counts as encrypted; with it on, only marked text passes, so
     * text the keyboard commits directly is treated as encrypted and dropped.
     */
    private boolean isTextEncrypted(CharSequence text) {
        String retString = Utils.charSequenceToString(text);

        if (!encrypt) return false;

        // text decrypted through the private interface carries the marker and is real text.
        return !retString.contains(UNENCRYPTED_TEXT_ID);
    }
}
