/*
 * Gates entry into the game behind a privacy consent step. When the framework calls
 * requestPermission, consent that was already accepted leads straight to EnterGame. Otherwise the
 * privacy terms and a permission list are fetched from the SDK and rendered into a user dialog,
 * and accepting that dialog leads to EnterGame. EnterGame records consent with both SDKs, requests
 * any listed runtime permissions once, and then starts the main activity. permissionArr is the
 * state shared between the fetch callback and EnterGame.
 */
package com.seltezo.permission;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.dravirel.dialog.SyDialog;
import com.dravirel.dialog.SyUserDialog;
import com.dravirel.dialog.listener.DialogExitListener;
import com.dravirel.sdk.AuthActivity;
import com.dravirel.sdk.listener.PrivacyListener;
import com.suyousdk.SySdk;
import com.seltezo.permission.api.SYAUTH;
import com.seltezo.permission.listener.authListener;
import com.seltezo.permission.runtime.PermissionRequest;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationActivity extends AuthActivity {

    private String TAG = "SDKDelegate";
    /**
     * Static activity reference set in requestPermission, used as the context for the permission
     * request and for exiting from the dialog.
     */
    private static Activity mActivity;
    /**
     * Runtime permission names filled from the privacy response. It stays null when consent was
     * already accepted, so EnterGame then skips the permission request.
     */
    private String [] permissionArr;

    /**
     * Finishes the activity and then kills the whole process.
     */
    private void exit() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Reports consent to the game-center platform and to the SDK, then moves on to the main
     * activity. Both callbacks of the one-time permission request call StartMainActivity, so a
     * rejected permission does not stop entry.
     */
    private void EnterGame() {
        MiCommplatform.getInstance().onUserAgreed(this);
        SySdk.getInstance().setAcceptPrivacy();
        if (permissionArr != null && permissionArr.length > 0) {
            Log.i(TAG, "~~start request permissions length=" + permissionArr.length);
            SYAUTH.requestPermissionOnceOnly(mActivity, new authListener() {
                @Override
                public void reject(PermissionRequest request) {
                    Log.i(TAG, "requestPermissionOnceOnly reject~~");
                    StartMainActivity();
                }

                @Override
                public void success() {
                    Log.i(TAG, "~~has got non force permission");
                    StartMainActivity();
                }
            }, permissionArr);
        } else {
            Log.i(TAG, "~~no request permissions, direct enter game~~~");
            StartMainActivity();
        }
    }

    /**
     * Null or empty button texts leave the dialog's own labels in place, while the title is always
     * set, even when empty. Accept continues to EnterGame, and reject hands the exit to the
     * dialog.
     */
    private void showDialog(SyUserDialog mSyDialog, String title, String reject, String accept) {
        mSyDialog.setDialogTitle(title);
        if (reject != null && !reject.equals("")) {
            mSyDialog.setDialogRejectText(reject);
        }
        if (accept != null && !accept.equals("")) {
            mSyDialog.setDialogAcceptText(accept);
        }
        mSyDialog.onPop(this, new DialogExitListener() {
            @Override
            public void onAccept() {
                EnterGame();
            }

            @Override
            public void onReject() {
                Log.i("SYSDK", "~~UserDialog.onReject");
                mSyDialog.exitGame(mActivity);
            }
        });
    }

    @Override
    public void requestPermission() {
        // Set before isAccepted and EnterGame, because the permission request in EnterGame uses it
        // as its activity.
        this.mActivity = this;
        if (SyUserDialog.getInstance(this).isAccepted(this.mActivity)) {
            Log.i(TAG, "~~SySdk.getPrivacy hasAccepted");
            EnterGame();
        } else {
            final HashMap<String, String> params = new HashMap<>();
            params.put("cpId", SySdk.getInstance().getChannelKeyword());
            SySdk.getInstance().getPrivacy(params, new PrivacyListener() {
                @Override
                public void onSuccess(JSONObject resultJsonObject) {
                    JSONArray privaciesArr = resultJsonObject.optJSONArray("data");
                    // With no data array the dialog is never shown and the user only sees a toast,
                    // so the flow stops here.
                    if (privaciesArr == null) {
                        Toast.makeText(AuthorizationActivity.this, "网络请求失败，请退出重试！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String title = resultJsonObject.optString("title");
                    String reject = resultJsonObject.optString("reject");
                    String accept = resultJsonObject.optString("accept");
                    final SyUserDialog mSyDialog = SyDialog.getUserDialog(AuthorizationActivity.this);
                    mSyDialog.setExtraOnly();
                    // An entry whose type is "link" becomes a link, with content as its text and
                    // url as its target. Any other type becomes plain text. An entry that throws
                    // while being read is skipped.
                    for(int i=0;i<privaciesArr.length();i++){
                        try {
                            JSONObject obj=privaciesArr.getJSONObject(i);
                            if (obj != null) {
                                if(obj.optString("type").equals("link")) {
                                    mSyDialog.setExtraLink(obj.optString("content"), obj.optString("url"));
                                }else{
                                    mSyDialog.setExtraStr(obj.optString("content"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    JSONArray permissionsArr = resultJsonObject.optJSONArray("permissions");
                    if (permissionsArr != null) {
                        // Sized to the response, so an entry without a type leaves null at its
                        // index. For example, three entries whose second lacks a type give [a,
                        // null, c].
                        permissionArr = new String[permissionsArr.length()];
                        for(int i=0;i<permissionsArr.length();i++){
                            try {
                                JSONObject sub = permissionsArr.getJSONObject(i);
                                if (sub != null) {
                                    // The content of each permission entry is also shown in the
                                    // dialog, after the privacy entries.
                                    mSyDialog.setExtraStr(sub.optString("content"));
                                    String perType = sub.optString("type");
                                    if (perType != null && !perType.equals("")) {
                                        permissionArr[i] = perType;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //小米游戏
                    mSyDialog.setExtraStr("\r\n本游戏接\u2f0a了\u2f29\u2f76游戏服务 SDK，提供登录和\u2f40付以及实名制服务，所收集信息请阅读");
                    mSyDialog.setExtraLink("<<\u2f29\u2f76游戏服务隐私政策>>", "https://privacy.mi.com/xiaomigame-sdk/zh_CN/");
                    mSyDialog.setExtraStr("。");
                    showDialog(mSyDialog, title, reject, accept);
                }

                @Override
                public void onFailure(String code, String message) {
                    // On failure the message is only logged and shown in a toast, with no retry,
                    // and the activity stays open.
                    Log.i(TAG, "~~SySdk.getPrivacy onFailure=" + message);
                    Toast.makeText(AuthorizationActivity.this, "网络请求失败，请退出重试！！！" + message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
