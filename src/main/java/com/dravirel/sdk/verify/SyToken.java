package com.dravirel.sdk.verify;

import org.json.JSONObject;

/**
 * The SDK server's verdict on a sign-in. A reply whose code is not 0, or no reply at all, gives a
 * token whose isSuc() is false.
 */
public class SyToken {
    private boolean suc;
    private String userID;
    private String username;
    private String token;

    public SyToken(JSONObject reply) {
        if (reply != null && reply.optInt("code", -1) == 0) {
            suc = true;
            userID = reply.optString("userID");
            username = reply.optString("username");
            token = reply.optString("token");
        }
    }

    public boolean isSuc() {
        return suc;
    }

    public String getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}
