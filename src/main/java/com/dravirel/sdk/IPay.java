package com.dravirel.sdk;

import android.app.Activity;

/**
 * The channel's pay plugin, created by SySdk.init from the settings.
 */
public interface IPay {
    boolean isSupportMethod(String event);

    void pay(Activity context, PayParams payParams);
}
