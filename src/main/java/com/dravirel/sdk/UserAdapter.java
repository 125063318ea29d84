package com.dravirel.sdk;

import com.dravirel.sdk.verify.SyToken;

import org.json.JSONObject;

/**
 * The channel's user plugin, created by SySdk.init from the settings.
 */
public abstract class UserAdapter {
    public abstract boolean isSupportMethod(String event);

    public abstract void login();

    public abstract void logout();

    public abstract void submitExtraData(UserExtraData userExtraData);

    public abstract void exit();

    public abstract void switchLogin();

    /**
     * Called on the main thread with the SDK server's answer to SySdk.account.
     */
    public abstract void loginCallBack(SyToken syToken, JSONObject jsObj);

    public abstract void customExtraData(String customData);
}
