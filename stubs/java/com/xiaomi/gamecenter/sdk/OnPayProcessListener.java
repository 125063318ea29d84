// Stand-in for Xiaomi's game SDK, not the real one: the callback that receives the billing result.
package com.xiaomi.gamecenter.sdk;

/**
 * Receives the result code of MiCommplatform.miUniPay.
 */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
