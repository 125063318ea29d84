// Stand-in for Xiaomi's push SDK, not the real one: registration only logs the app id and key it
// was given; no push service is contacted.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Push registration entry point.
 */
public class MiPushClient {
    private static final String TAG = "MiPushClient";

    /**
     * Logs the registration with its app id and app key.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Log.i(TAG, "registerPush appId=" + appId + " appKey=" + appKey);
    }
}
