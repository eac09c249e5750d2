package com.TalraDor.common;

import android.net.Uri;

import com.TalraDor.appConfiguration.AppConfigBase;

import java.util.HashMap;

/**
 * The partner's data-monitoring (DMS) page: its URL is built from the get_config data (brand and
 * member id); with an empty map (licence check failed) the page opens without them. It is a page
 * of the mobile server, whose host is the setting ms.mobileServer.
 */
public class PartnerServices {
    public String dataMonitoringURLFromConfig(HashMap<String, String> configData) {
        Uri.Builder builder = Uri.parse(AppConfigBase.mobileServerURL() + "/data_monitoring.php").buildUpon();
        // Only brand and member_id are copied, and appendQueryParameter encodes them. For example,
        // brand=x with member_id=7 gives <server>/data_monitoring.php?brand=x&member_id=7.
        for (String key : new String[]{"brand", "member_id"}) {
            String value = configData.get(key);
            // GetConfigServerResponse gives "null" for a missing key
            if (value != null && !value.isEmpty() && !"null".equals(value)) {
                builder.appendQueryParameter(key, value);
            }
        }
        return builder.build().toString();
    }
}
