/*
 * Static helper that returns a CharSequence's toString() value and is callable from Java without
 * the Companion qualifier.
 */
package com.talrador.mobilesecurity.secureinput

class StringUtils {
    companion object {
        @JvmStatic
        fun charSequenceToString(text: CharSequence): String {
            return text.toString()
        }
    }
}
