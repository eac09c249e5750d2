package com.TalraDor.secureInputLib;

import android.util.Log;

public class Utils
{
    /**
     * Constants, so SBLog always logs and SBLog2 never does unless these are changed.
     */
    static final boolean LOGGING_ON = true;
    static final boolean LOGGING_ON2 = false;

    //----------------------------------------------------------------------------------------------
    public static String charSequenceToString(CharSequence cs)
    {
        // SpannableString, and any other CharSequence such as a SpannableStringBuilder, is turned
        // into a plain String.
        return cs.toString();
    }

    public static void SBLog(String tag, String message)
    {
        if (LOGGING_ON)
        {
            Log.d(tag, message);
        }
    }

    public static void SBLog2(String tag, String message)
    {
        if (LOGGING_ON2)
        {
            Log.d(tag, message);
        }
    }
} // class Utils
