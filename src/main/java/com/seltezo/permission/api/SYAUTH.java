package com.seltezo.permission.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.seltezo.permission.listener.authListener;
import com.seltezo.permission.runtime.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for runtime permissions at most once for the life of the app install.
 */
public class SYAUTH {
    /** Request code passed to Activity.requestPermissions. */
    public static final int REQUEST_CODE = 7301;

    private static final String PREFS_NAME = "sy_auth";
    private static final String KEY_ASKED = "permission_asked";

    private static authListener pendingListener;
    private static String[] pendingPermissions;

    /**
     * Null slots are skipped. Only permissions not yet granted are asked for, and only if this app
     * has never asked before; otherwise the listener is answered at once.
     */
    public static void requestPermissionOnceOnly(Activity activity, authListener listener, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (permission != null && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        String[] missingArr = missing.toArray(new String[0]);
        if (missingArr.length == 0) {
            listener.success();
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_ASKED, false)) {
            listener.reject(new PermissionRequest(missingArr));
            return;
        }
        prefs.edit().putBoolean(KEY_ASKED, true).commit();
        pendingListener = listener;
        pendingPermissions = missingArr;
        activity.requestPermissions(missingArr, REQUEST_CODE);
    }

    /**
     * Answers the pending listener: an asked permission counts as granted only when the results
     * grant it. Other request codes are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingListener == null) {
            return;
        }
        authListener listener = pendingListener;
        String[] asked = pendingPermissions;
        pendingListener = null;
        pendingPermissions = null;

        List<String> refused = new ArrayList<>();
        for (String permission : asked) {
            boolean granted = false;
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (permission.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
            if (!granted) {
                refused.add(permission);
            }
        }
        if (refused.isEmpty()) {
            listener.success();
        } else {
            listener.reject(new PermissionRequest(refused.toArray(new String[0])));
        }
    }
}
