/*
 * Bills through MiCommplatform for the IPay interface. pay checks and converts the price, then
 * asks SySdk to create an order. Only inside the order callback does it build a MiBuyInfo from the
 * returned order number, the converted amount and role details, and start miUniPay.
 * isSupportMethod answers true for every event, and the constructor keeps nothing.
 */
package com.dravirel.channel;

import android.app.Activity;
import android.os.Bundle;

import com.dravirel.sdk.IPay;
import com.dravirel.sdk.PayParams;
import com.dravirel.sdk.listener.HelpListener;
import com.dravirel.sdk.log.SyLog;
import com.dravirel.sdk.verify.SyAccount;
import com.suyousdk.SySdk;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPay implements IPay {
    public MiPay(Activity context) {

    }

    @Override
    public boolean isSupportMethod(String event) {
        return true;
    }

    @Override
    public void pay(final Activity context, PayParams payParams) {
        SyLog.i("SDKDelegate", "-----mi pay-------");
        // getProductDesc must not return null, since trim is called on it before the price check.
        String custom = payParams.getProductDesc().trim();
        // Price arrives as yuan × 100 and Xiaomi bills whole yuan: 600 → 6. A price with a part
        // of a yuan, such as 650 or 99, can't be billed exactly, so it is not billed at all.
        if (payParams.getPrice() % 100 != 0) {
            SyLog.i("SDKDelegate", "price " + payParams.getPrice() + " is not whole yuan, not billed");
            return;
        }
        // Declared final so the anonymous order callback can capture it.
        final int amount = payParams.getPrice() / 100;
        SySdk.getInstance().getAppName();
        SySdk.getInstance().order(payParams, new HelpListener<SyAccount>() {
            @Override
            public void order(PayParams payParams, JSONObject jsObj) {
                SyLog.i("SDKDelegate", "------order success------");
                String orderid = "";
                String notifyUrl = "";
                try {
                    // If orderNum is missing, getString throws before notify_url is read, so both
                    // stay empty and the purchase still starts with an empty order id.
                    orderid = jsObj.getString("orderNum");
                    notifyUrl = jsObj.getString("notify_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MiBuyInfo miBuyInfo = new MiBuyInfo();
                miBuyInfo.setCpOrderId(orderid);
                // The order number fills both the order id and the user info fields.
                miBuyInfo.setCpUserInfo(orderid);
                miBuyInfo.setAmount(amount);
                Bundle mBundle = new Bundle();
                // Role data goes in as strings, with numbers converted by concatenation: 100 coins
                // becomes "100". party_name is always empty.
                mBundle.putString("balance", "" + payParams.getCoinNum());
                mBundle.putString("vip", payParams.getVip());
                mBundle.putString("lv", "" + payParams.getRoleLevel());
                mBundle.putString("party_name", "");
                mBundle.putString("role_name", payParams.getRoleName());
                mBundle.putString("role_id", payParams.getRoleId());
                mBundle.putString("server_name", payParams.getServerName());
                miBuyInfo.setExtraInfo(mBundle);
                MiCommplatform.getInstance().miUniPay(context, miBuyInfo, new OnPayProcessListener() {
                    @Override
                    public void finishPayProcess(int code) {

                    }
                });
            }

            @Override
            public void account(SyAccount syAccount) {

            }
        });
    }
}
