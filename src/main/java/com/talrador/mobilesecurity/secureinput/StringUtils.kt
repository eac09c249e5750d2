package com.talrador.mobilesecurity.secureinput

import android.text.SpannableString

class StringUtils {
    companion object {
        @JvmStatic
        fun charSequenceToString(text: CharSequence): String {
            return if (text is SpannableString)
                return text.toString()
            else
                text as String
        }
    }
}
