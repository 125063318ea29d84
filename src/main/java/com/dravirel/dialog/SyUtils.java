package com.dravirel.dialog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small named values, such as the privacy acceptance, across launches.
 */
public class SyUtils {

    /** Key of the stored privacy acceptance. */
    public static final String ONACCEPTKEY = "onAcceptKey";
    /** Value stored under ONACCEPTKEY once the user has accepted. */
    public static final String SUCCESS = "success";

    private static final String PREFS_NAME = "sy_cookie_info";

    /**
     * Returns the value stored under key, or null when there is none.
     */
    public static String getCookieInfo(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    /**
     * Stores value under key. Written with commit so it is on disk before a following exit.
     */
    public static void setCookieInfo(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
