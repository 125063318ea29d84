/*
 * Gives the channel an IActivityCallback that holds no state and does nothing to the activity;
 * each of its methods writes one info line under the tag SDKDelegate through SyLog.
 */
package com.dravirel.channel;

import android.app.Activity;
import android.content.Intent;

import com.dravirel.sdk.IActivityCallback;
import com.dravirel.sdk.log.SyLog;

/**
 * Activity lifecycle hooks for the Xiaomi channel. Xiaomi's SDK needs none of them, so each only
 * logs the call.
 */
public class MiActivityCallback implements IActivityCallback {
    /**
     * The activity argument is neither stored nor used, so making this object has no side effect.
     */
    public MiActivityCallback(Activity activity) {

    }

    @Override
    public void onCreate() {
        SyLog.i("SDKDelegate", "MiActivityCallback onCreate");
    }

    @Override
    public void onStart() {
        SyLog.i("SDKDelegate", "MiActivityCallback onStart");
    }

    @Override
    public void onRestart() {
        SyLog.i("SDKDelegate", "MiActivityCallback onRestart");
    }

    @Override
    public void onResume() {
        SyLog.i("SDKDelegate", "MiActivityCallback onResume");
    }

    @Override
    public void onPause() {
        SyLog.i("SDKDelegate", "MiActivityCallback onPause");
    }

    @Override
    public void onStop() {
        SyLog.i("SDKDelegate", "MiActivityCallback onStop");
    }

    @Override
    public void onDestroy() {
        SyLog.i("SDKDelegate", "MiActivityCallback onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the method name is logged, not the intent.
        SyLog.i("SDKDelegate", "MiActivityCallback onNewIntent");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and data are not logged, so the log shows only that a
        // result arrived.
        SyLog.i("SDKDelegate", "MiActivityCallback onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The requested permissions and grant results are not logged.
        SyLog.i("SDKDelegate", "MiActivityCallback onRequestPermissionsResult");
    }
}
