/*
 * Adapts MiCommplatform to the UserAdapter interface. The constructor registers an activity
 * callback with SySdk, reports user agreement to MiCommplatform and registers push, but only in
 * the main process. login hands a successful uid and session id to SySdk as an account.
 * loginCallBack then forwards the token through SDK.onAuthResult. exit asks MiCommplatform first
 * and calls SySdk.exit only on a confirming code.
 */
package com.dravirel.channel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.dravirel.sdk.SDK;
import com.dravirel.sdk.SDKParams;
import com.dravirel.sdk.UserAdapter;
import com.dravirel.sdk.UserExtraData;
import com.dravirel.sdk.log.SyLog;
import com.dravirel.sdk.utils.Arrays;
import com.dravirel.sdk.verify.SyAccount;
import com.dravirel.sdk.verify.SyToken;
import com.suyousdk.SySdk;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.json.JSONObject;

public class MiUser extends UserAdapter {
    /**
     * The activity passed to the constructor, reused for every MiCommplatform call and for the
     * process check.
     */
    Activity context;

    public MiUser(Activity activity) {
        context = activity;
        SySdk.getInstance().setActivityCallback(new MiActivityCallback(activity));
        MiCommplatform.getInstance().onUserAgreed(activity);
        pushInit();
    }

    /**
     * Java runs this field initializer before the constructor body despite its position, so the
     * list is already set when pushInit runs.
     */
    private String[] supportedMethods = {"login", "switchLogin", "exit"};


    @Override
    public boolean isSupportMethod(String event) {
        return Arrays.contain(supportedMethods, event);
    }

    @Override
    public void login() {
        SyLog.i("SDKDelegate", "showDialog");
        MiCommplatform.getInstance().miLogin(context, new OnLoginProcessListener() {

            @Override
            public void finishLoginProcess(int code, MiAccountInfo info) {
                switch (code) {
                    case 0:// 进入登录成功流程（返回码：0）
                        // The session id becomes the account token handed to SySdk.account.
                        String uid = info.getUid();
                        String sessionId = info.getSessionId();
                        SyAccount syAccount = new SyAccount();
                        syAccount.setSdkUserID(uid);
                        syAccount.setToken(sessionId);
                        SySdk.getInstance().account(syAccount);
                        break;
                    case -102:// 登录失败（错误码：-102）
                        SyLog.i("SDKDelegate", "登录失败");
                        break;
                    case -12:// 取消登录（错误码：-12）
                        SyLog.i("SDKDelegate", "取消登录");
                        break;
                    case -18006:// 登录操作正在进行中(错误码:-18006)
                        SyLog.i("SDKDelegate", "登录操作正在进行中");
                        break;
                    case -104:// msgToken失效重新登陆(错误码:-104)
                        // 游戏需要处理登出逻辑
                        SDK.getInstance().onLogout();
                        break;
                    default:
                        // Any code not listed above is only logged.
                        SyLog.i("SDKDelegate", "default登录失败");
                        break;

                }
            }
        });
    }

    @Override
    public void logout() {
    }

    @Override
    public void submitExtraData(UserExtraData userExtraData) {
    }

    @Override
    public void exit() {
        MiCommplatform.getInstance().miAppExit(context, new OnExitListner() {

            @Override
            public void onExit(int code) {
                // 10001: exit confirmed
                if (code == 10001) {
                    // Reached only for 10001; any other code returns without calling SySdk.exit.
                    SySdk.getInstance().exit(context);

                }
            }
        });
    }

    @Override
    public void switchLogin() {
    }



    @Override
    public void loginCallBack(SyToken syToken, JSONObject jsObj) {
        String result = "";
        try {
            // CallBackContent holds a JSON string that is parsed a second time. A missing key or
            // bad JSON is swallowed by the empty catch.
            result = jsObj.getString("CallBackContent");
            JSONObject json = new JSONObject(result);
            String isAdult = json.getString("isAdult");
        } catch (Exception e) {
        }
        // This call sits outside the try, so the auth result is forwarded even when parsing fails.
        SDK.getInstance().onAuthResult(syToken);
    }

    @Override
    public void customExtraData(String customData) {

    }

    private void pushInit() {
        // Registration uses appId and appKey from the SDK parameters.
        if (shouldInit()) {
            Log.i("SDKDelegate", "~~mi pushInit");
            SDKParams sdkParams = SySdk.getInstance().getSDKParams();
            MiPushClient.registerPush(context, sdkParams.getString("appId"), sdkParams.getString("appKey"));
        }
    }

    private boolean shouldInit() {
        // Scans the running processes for one with this pid whose name equals the package name,
        // the default name of an app's main process. A secondary process such as pkg:remote, or no
        // match at all, gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

}
