package com.suyousdk;

import com.dravirel.sdk.UserExtraData;

/**
 * The game's user calls, handed on to the channel's user plugin that SySdk.init created.
 */
public class SyUser {
    private static SyUser instance;

    public static synchronized SyUser getInstance() {
        if (instance == null) {
            instance = new SyUser();
        }
        return instance;
    }

    public void login() {
        SySdk.getInstance().getUserPlugin().login();
    }

    public void submitExtraData(UserExtraData data) {
        SySdk.getInstance().getUserPlugin().submitExtraData(data);
    }

    public void exit() {
        SySdk.getInstance().getUserPlugin().exit();
    }
}
