package com.suyousdk;

import android.app.Activity;

import com.dravirel.sdk.PayParams;

/**
 * The game's pay call, handed on to the channel's pay plugin that SySdk.init created.
 */
public class SyPay {
    private static SyPay instance;

    public static synchronized SyPay getInstance() {
        if (instance == null) {
            instance = new SyPay();
        }
        return instance;
    }

    public void pay(Activity activity, PayParams payParams) {
        SySdk.getInstance().getPayPlugin().pay(activity, payParams);
    }
}
