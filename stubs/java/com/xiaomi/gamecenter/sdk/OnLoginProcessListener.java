// Stand-in for Xiaomi's game SDK, not the real one: the callback that receives the sign-in result.
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/**
 * Receives the result of MiCommplatform.miLogin; code 0 means signed in.
 */
public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo info);
}
