/*
 * SySdk calls onInitResult, onAuthResult, onLogout and onResult on this, each only when a listener
 * has been set.
 */
package com.dravirel.sdk.listener;

import com.dravirel.sdk.InitResult;
import com.dravirel.sdk.PayResult;
import com.dravirel.sdk.verify.SyAccount;
import com.dravirel.sdk.verify.SyToken;

/**
 * The game's receiver of the SDK's results, set with SySdk.setSDKListener.
 */
public interface SySdkListener {
    void onInitResult(InitResult initResult);

    void onCustomData(String data, String finger);

    void onAuthResult(SyToken authResult);

    void onPayResult(PayResult payResult);

    void onLogout();

    void onLoginResult(String message);

    void onSwitchAccount();

    void onSwitchAccount(SyAccount syAccount);

    /**
     * When SySdk is the caller, code is CODE_INIT_FAIL (30), CODE_PAY_FAIL (31) or
     * CODE_OPEN_MARKET_FAIL (32).
     */
    void onResult(int code, String message);
}
