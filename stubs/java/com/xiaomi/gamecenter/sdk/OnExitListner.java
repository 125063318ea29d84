// Stand-in for Xiaomi's game SDK, not the real one: the callback that receives the exit dialog's
// answer. The name keeps the SDK's spelling.
package com.xiaomi.gamecenter.sdk;

/**
 * Receives the code of the button chosen in MiCommplatform.miAppExit; 10001 means exit.
 */
public interface OnExitListner {
    void onExit(int code);
}
