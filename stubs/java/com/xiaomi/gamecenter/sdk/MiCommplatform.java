// Stand-in for Xiaomi's game SDK, not the real one. Sign-in answers at once with an account whose
// uid is fixed for this device and a fresh session id; billing only logs what it was asked to bill
// and answers "unpaid"; exit asks the player through a plain two-button dialog.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

/**
 * Entry point of the game SDK: agreement, sign-in, billing and exit.
 */
public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final String PREFS_NAME = "mi_commplatform";
    private static final String KEY_UID = "uid";

    /** Sign-in succeeded. */
    public static final int LOGIN_SUCCESS = 0;
    /** Billing was not carried out: this stand-in charges nothing. */
    public static final int PAY_UNPAID = -1;
    /** The player confirmed the exit. */
    public static final int EXIT_CONFIRMED = 10001;
    /** The player cancelled the exit. */
    public static final int EXIT_CANCELLED = 10002;

    private static MiCommplatform instance;

    private MiCommplatform() {
    }

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    /**
     * Logs that the player accepted the privacy terms.
     */
    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "onUserAgreed " + activity.getClass().getName());
    }

    /**
     * Answers LOGIN_SUCCESS with this device's uid, made once and kept in SharedPreferences, and a
     * new session id.
     */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        String sessionId = UUID.randomUUID().toString();
        Log.i(TAG, "miLogin uid=" + uid);
        listener.finishLoginProcess(LOGIN_SUCCESS, new MiAccountInfo(uid, sessionId));
    }

    /**
     * Logs the cp order id and amount, then answers PAY_UNPAID.
     */
    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay cpOrderId=" + buyInfo.getCpOrderId() + " amount=" + buyInfo.getAmount());
        listener.finishPayProcess(PAY_UNPAID);
    }

    /**
     * Asks the player; 退出 answers EXIT_CONFIRMED and 取消 answers EXIT_CANCELLED.
     */
    public void miAppExit(Activity activity, final OnExitListner listener) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setCancelable(false)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit(EXIT_CONFIRMED);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit(EXIT_CANCELLED);
                    }
                })
                .show();
    }
}
