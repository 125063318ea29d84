// Stand-in for Xiaomi's game SDK, not the real one: the signed-in account handed to
// OnLoginProcessListener.
package com.xiaomi.gamecenter.sdk.entry;

/**
 * A signed-in account: its uid and the session id of this sign-in.
 */
public class MiAccountInfo {
    private final String uid;
    private final String sessionId;

    public MiAccountInfo(String uid, String sessionId) {
        this.uid = uid;
        this.sessionId = sessionId;
    }

    public String getUid() {
        return uid;
    }

    public String getSessionId() {
        return sessionId;
    }
}
