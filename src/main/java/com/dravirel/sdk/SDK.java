package com.dravirel.sdk;

import com.dravirel.sdk.verify.SyToken;
import com.suyousdk.SySdk;

/**
 * The channel plugins' name for the SDK: it is the SySdk object itself, which hands the results
 * to the game's SySdkListener.
 */
public abstract class SDK {
    public static SDK getInstance() {
        return SySdk.getInstance();
    }

    public abstract void onAuthResult(SyToken syToken);

    public abstract void onLogout();
}
