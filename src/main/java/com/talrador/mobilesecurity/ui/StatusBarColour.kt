/*
 * Sets the activity's status bar colour from the resource colorPrimaryDark_ followed by the stored
 * dynamicBrandId, and falls back to colorPrimaryDark.
 */
package com.talrador.mobilesecurity.ui

import android.app.Activity
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.talrador.mobilesecurity.android.PrefManager

fun setStatusBarColour(activity: Activity) {

    var statusBarColorBrand = "colorPrimaryDark_" + PrefManager.getInstance(activity).dynamicBrandId;

    var primaryColourResourceId = activity.resources.getIdentifier(statusBarColorBrand, "color",
        "com.generaliglobalassistance.mobileprotection"
    );

    // getIdentifier returns 0 when no resource has that name, for example a brand id with no
    // matching colour entry.
    if (primaryColourResourceId == 0) {
        primaryColourResourceId = activity.resources.getIdentifier("colorPrimaryDark", "color",
            "com.generaliglobalassistance.mobileprotection"
        );
    }

    // The status bar colour only takes effect once translucency is cleared and system bar
    // backgrounds are enabled.
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)


    activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

    // finally change the color
    activity.window.statusBarColor = ContextCompat.getColor(activity, primaryColourResourceId)

}
