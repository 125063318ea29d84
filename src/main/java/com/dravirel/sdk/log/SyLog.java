/*
 * Writes info messages through android.util.Log.i with the given tag.
 */
package com.dravirel.sdk.log;

import android.util.Log;

public class SyLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
