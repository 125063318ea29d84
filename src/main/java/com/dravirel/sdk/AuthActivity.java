package com.dravirel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.seltezo.permission.api.SYAUTH;
import com.suyousdk.SySdk;

/**
 * Base of the launcher activity: loads the SDK settings, lets the subclass request permissions,
 * then starts the game's main activity.
 */
public abstract class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings must be loaded before requestPermission, which reads them.
        SySdk.getInstance().loadSDKParams(this);
        requestPermission();
    }

    /**
     * Runs once from onCreate; the subclass ends it by calling StartMainActivity.
     */
    public abstract void requestPermission();

    /**
     * Starts the activity named by the "mainActivity" setting and finishes this one. An unknown
     * class name is logged and this activity stays open.
     */
    public void StartMainActivity() {
        String mainActivity = SySdk.getInstance().getSDKParams().getString("mainActivity");
        try {
            startActivity(new Intent(this, Class.forName(mainActivity)));
            finish();
        } catch (ClassNotFoundException e) {
            Log.e("SDKDelegate", "mainActivity class not found: " + mainActivity, e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SYAUTH.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
