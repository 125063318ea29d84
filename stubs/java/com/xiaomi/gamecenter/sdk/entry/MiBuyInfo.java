// Stand-in for Xiaomi's game SDK, not the real one: the purchase description passed to
// MiCommplatform.miUniPay.
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Bundle;

/**
 * What to bill: the game's order id, its user info, the amount in yuan and extra role details.
 */
public class MiBuyInfo {
    private String cpOrderId;
    private String cpUserInfo;
    private int amount;
    private Bundle extraInfo;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }
}
