package com.talrador.mobilesecurity

class JNICalls {
    /**
     * A native method that is implemented by the 'native-lib' native library.
     */
    external fun stringFromJNI(): String

    companion object {
        // Loads the 'native-lib' library when this class is initialized.
        init {
            // The first use of this class loads native-lib.
            System.loadLibrary("native-lib")
        }
    }
}
