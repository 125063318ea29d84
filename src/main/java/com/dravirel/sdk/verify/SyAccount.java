package com.dravirel.sdk.verify;

/**
 * The channel's sign-in: its user id and session token, which SySdk.account has the SDK server
 * verify.
 */
public class SyAccount {
    private String sdkUserID;
    private String token;

    public String getSdkUserID() {
        return sdkUserID;
    }

    public void setSdkUserID(String sdkUserID) {
        this.sdkUserID = sdkUserID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
