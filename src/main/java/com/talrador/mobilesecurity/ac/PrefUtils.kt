package com.talrador.mobilesecurity.ac

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

class PrefUtils(val context: Context) {

    fun isDeviceRootSimulated() : Boolean {

        val content_uri: Uri =
            Uri.parse("content://$PROVIDER_AUTHORITY/$TABLE_NAME/device_root_simulated")
        val contentResolver: ContentResolver? = context.contentResolver
        // The ?. operator yields a null cursor when the resolver is null, and query itself returns
        // null when no provider answers the authority; both cases leave simulated at false.
        val cursor = contentResolver?.query(content_uri, null, null, null, null)

        var simulated : Boolean = false
        if (cursor != null){
            cursor.moveToNext()
            // A stored 1 becomes true and 0 becomes false; any other non-zero number, such as 2 or
            // -1, also reads as true.
            simulated = cursor.getInt(cursor.getColumnIndex("value")) != 0
            cursor.close()
        }

        return simulated
    }

    fun isDevicePasscodeNotSetSimulated(): Boolean {

        val content_uri: Uri =
            Uri.parse("content://$PROVIDER_AUTHORITY/$TABLE_NAME/device_passcode_off_simulated")
        val contentResolver: ContentResolver? = context.contentResolver
        val cursor = contentResolver?.query(content_uri, null, null, null, null)

        var simulated : Boolean = false
        if (cursor != null){
            cursor.moveToNext()
            simulated = cursor.getInt(cursor.getColumnIndex("value")) != 0
            cursor.close()
        }

        return simulated
    }

    fun isUserAccountLockedSimulated(): Boolean {

        val content_uri: Uri =
            Uri.parse("content://$PROVIDER_AUTHORITY/$TABLE_NAME/user_account_lock_simulated")
        val contentResolver: ContentResolver? = context.contentResolver
        val cursor = contentResolver?.query(content_uri, null, null, null, null)

        var simulated : Boolean = false
        if (cursor != null){
            cursor.moveToNext()
            simulated = cursor.getInt(cursor.getColumnIndex("value")) != 0
            cursor.close()
        }
        return simulated
    }

    fun isCustomKeyboardUseSimulated(): Boolean {
        val content_uri: Uri =
            Uri.parse("content://$PROVIDER_AUTHORITY/$TABLE_NAME/custom_keyboard_not_used_simulated")
        val contentResolver: ContentResolver? = context.contentResolver
        val cursor = contentResolver?.query(content_uri, null, null, null, null)
        var simulated : Boolean = false
        if (cursor != null){
            cursor.moveToNext()
            simulated = cursor.getInt(cursor.getColumnIndex("value")) != 0
            cursor.close()
        }
        return simulated
    }

    companion object{

        fun newInstance(context: Context) = PrefUtils(context)


        /**
         * Content provider holding the simulated settings
         */
        const val PROVIDER_AUTHORITY = "uk.co.talrador.armoredclientutil.provider"
        const val TABLE_NAME = "prefs"

    }

}
