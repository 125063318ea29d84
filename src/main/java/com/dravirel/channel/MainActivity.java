/*
 * Drives the SySdk channel SDK from one screen. onCreate saves the activity, registers a result
 * listener, initialises the SDK, starts screen-state logging and wires buttons for login, pay,
 * three market-opening variants and exit. Each button action is posted to the main thread through
 * SySdk and calls SyUser, SyPay or SySdk. Results come back through the listener, whose auth
 * callback fills sdk_channel for the logout callback to read. onStart through onDestroy,
 * onNewIntent, onActivityResult and onRequestPermissionsResult each call the matching SySdk hook
 * before calling super.
 */
package com.dravirel.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dravirel.sdk.InitResult;
import com.dravirel.sdk.PayParams;
import com.dravirel.sdk.PayResult;
import com.dravirel.sdk.UserExtraData;
import com.dravirel.sdk.listener.SySdkListener;
import com.dravirel.sdk.utils.ResourceHelper;
import com.dravirel.sdk.verify.SyAccount;
import com.dravirel.sdk.verify.SyToken;
import com.suyousdk.SyPay;
import com.suyousdk.SySdk;
import com.suyousdk.SyUser;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Log tag for the SDK result logs and lifecycle logs; the screen listener and the login click
     * handler write the same text as a literal.
     */
    private String TAG = "SDKDelegate";
    /**
     * Holds the channel name read from SySdk on each successful auth; it stays null until the
     * first one.
     */
    private String sdk_channel;
    /**
     * Set at the start of onCreate and read by SDKInit and by every listener callback.
     */
    private  Activity mActivity;
    /**
     * 初始化sdk
     */
    public void SDKInit() {
        // The listener is set before init and onCreate are called on the SDK; its callbacks either
        // do nothing or post their work to a UI or main thread.
        SySdk.getInstance().setSDKListener(new SySdkListener() {

            @Override
            public void onInitResult(InitResult initResult) {
            }

            @Override
            public void onCustomData( String data, String finger) {

            }

            @Override
            public void onAuthResult(SyToken authResult) {
                // Posts to the UI thread so the Toasts run there, whatever thread the SDK calls
                // back on.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (authResult.isSuc()) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                // The channel is refreshed on every successful auth. If any put
                                // throws, the exception is printed and the Toast below is skipped,
                                // because it comes after the puts.
                                sdk_channel = SySdk.getInstance().getChannel();
                                jsonObject.put("uid", authResult.getUserID());
                                jsonObject.put("token",authResult.getToken());
                                jsonObject.put("sdk_channel",sdk_channel);
                                // Shows the user id and user name joined by two semicolons.
                                Toast.makeText(mActivity, authResult.getUserID()+";;"+authResult.getUsername(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(mActivity, "获取用户信息失败，请重新登陆", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }

            @Override
            public void onPayResult(PayResult payResult) {

            }

            @Override
            public void onLogout() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With sdk_channel still null, concatenation gives "null", so cp becomes
                        // "ll"; a channel such as "abc01" gives "01".
                        String content = "" + sdk_channel;
                        String cp = content.substring(content.length() - 2, content.length());
                    }
                });

            }

            @Override
            public void onLoginResult(String message) {

            }

            @Override
            public void onSwitchAccount() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onSwitchAccount(SyAccount syAccount) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds a JSON object with noLogin set to 1; the SyAccount argument is
                        // not read.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("noLogin", 1);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            @Override
            public void onResult(final int code, final String message) {
                // Uses the SDK's main-thread helper rather than the activity's and logs every
                // message once before the code check.
                SySdk.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onResult:" + message);
                        // known result codes are handled silently, others are logged
                        if (code != 1 && code != 2 && code != 5 && code != 8 && code != 23 && code != 24) {
                            // Reached only for codes outside the listed six: code 3 logs both the
                            // onResult line and this one, while code 5 logs only the first.
                            Log.d(TAG, "message:" + message);
                        }
                    }
                });

            }

        });
        // init gets the activity saved in onCreate; the SDK's onCreate hook is called here, right
        // after init, and not from a lifecycle override.
        SySdk.getInstance().init(mActivity);
        SySdk.getInstance().onCreate();
        // Locks the screen to landscape once the SDK has been set up.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void SDKLogin() {
        // Login runs on the SDK main thread; any exception from SyUser.login is caught and
        // dropped, so nothing is shown for it.
        SySdk.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SyUser.getInstance().login();
                } catch (Exception e) {

                }
            }
        });
    }

    public void SDKPay() {
        SySdk.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Fixed sample order: one item and 100 coins. The price of 600 is in hundredths of
                // a yuan, which is 6 yuan and a multiple of 100.
                PayParams pp = new PayParams();
                pp.setBuyNum(1);
                pp.setCoinNum(100);
                pp.setExtension("extension");
                pp.setPrice(600);//元 * 100
                pp.setProductId("1");
                pp.setProductName("1元宝");
                pp.setProductDesc("1 元宝");
                pp.setRoleId("123");
                pp.setRoleLevel(1);
                pp.setRoleName("role_name");
                pp.setServerId("1");
                pp.setServerName("server_name");
                pp.setVip("2");
                SyPay.getInstance().pay(mActivity,pp);
            }
        });
    }
    public void SDKReport() {
        // Unlike the other actions, this sends its fixed sample role data to SyUser on the calling
        // thread. The creation time long becomes its decimal string through concatenation with an
        // empty string.
        UserExtraData data = new UserExtraData();
        data.setDataType(35);
        data.setServerID(1);
        data.setServerName("服名");
        data.setRoleID("123");
        data.setRoleName("角色名");
        data.setRoleCTime( 1559562975000L+"");
        data.setRoleLevel("2");
        data.setMoneyNum(100);
        data.setRoleVip(0);
        SyUser.getInstance().submitExtraData(data);
    }

    public void SDKExit() {
        // Exit runs on the SDK main thread, and any exception it throws is caught and ignored.
        SySdk.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SyUser.getInstance().exit();
                } catch (Exception e) {

                }
            }
        });
    }

    //打开应用市场的应用详情
    private void OpenStore(){
        // The support check only picks the Toast text; openMarket is called either way, here and
        // in both variants below.
        if(SySdk.getInstance().isSupportMethod("OpenMarket")){
            Toast.makeText(this,"support OpenMarket !!", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"not support OpenMarket !!", Toast.LENGTH_SHORT).show();
        }
        String pkgName = "";
        String storeNames = "";
        String appName  = "";
        // All three arguments are empty strings.
        OpenMarketByPkgName(pkgName,storeNames,appName);
    }
    //打开指定应用市场的应用详情
    private void OpenStore2(){
        if(SySdk.getInstance().isSupportMethod("OpenMarket")){
            Toast.makeText(this,"support OpenMarket !!", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"not support OpenMarket !!", Toast.LENGTH_SHORT).show();
        }
        // Names one store package and leaves storeNames empty.
        String pkgName = "com.xiaomi.market";
        String storeNames = "";
        String appName  = "";
        OpenMarketByPkgName(pkgName,storeNames,appName);
    }
    //打开指定应用市场的应用详情
    private void OpenStore3(){
        if(SySdk.getInstance().isSupportMethod("OpenMarket")){
            Toast.makeText(this,"support OpenMarket !!", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this,"not support OpenMarket !!", Toast.LENGTH_SHORT).show();
        }
        String pkgName = "";
        // Passes a JSON object instead of a package: the key "mi" maps a store package to a URI
        // prefix that ends in pkgname=.
        String storeNames = "{\"mi\":{\"com.xiaomi.gamecenter\":\"migamecenter://details?pkgname=\"}}";
        String appName  = "";
        OpenMarketByPkgName(pkgName,storeNames,appName);
    }

    private void OpenMarketByPkgName(String pkgName, String storeNames , String appName  ){
        // Shared by all three variants; it always passes the activity saved in onCreate.
        SySdk.getInstance().openMarket(mActivity, pkgName,  storeNames , appName  );
    }


    /**
     * 生命周期
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before SDKInit, which reads mActivity for init and inside every callback.
        mActivity = this;
        // The layout and button ids are looked up by resource name at run time through
        // ResourceHelper.
        setContentView(ResourceHelper.getLayoutId(this, "activity_main"));
        SDKInit();

        // init stores this activity in the ScreenUtils singleton and builds its filter. The
        // listener is set next, and startListen registers the receiver. onDestroy undoes that
        // registration. The listener only logs.
        ScreenUtils.getInstance().init(this).setScreenStatusListener(new ScreenUtils.ScreenStatusListener() {
            @Override
            public void onScreenOn() {
                Log.i("SDKDelegate", "ScreenUtils onScreenOn~~");
            }

            @Override
            public void onScreenOff() {
                Log.i("SDKDelegate", "ScreenUtils onScreenOff~~");
            }

            @Override
            public void userPresent() {
                Log.i("SDKDelegate", "ScreenUtils userPresent~~");

            }
        }).startListen();

        // Each click handler forwards to one method above; the three report_role buttons run the
        // OpenStore variants.
        Button btnLogin = (Button) findViewById(ResourceHelper.getId(this, "btn_login"));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("SDKDelegate","点击了登录");
                SDKLogin();
            }
        });

        Button btnPay = (Button) findViewById(ResourceHelper.getId(this, "btn_pay"));
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  SDKPay();
            }
        });

        Button btnReportRole = (Button) findViewById(ResourceHelper.getId(this, "btn_report_role"));
        btnReportRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenStore();
            }
        });

        Button btnReportRole2 = (Button) findViewById(ResourceHelper.getId(this, "btn_report_role2"));
        btnReportRole2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenStore2();
            }
        });

        Button btnReportRole3 = (Button) findViewById(ResourceHelper.getId(this, "btn_report_role3"));
        btnReportRole3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenStore3();
            }
        });


        Button btnExit = (Button) findViewById(ResourceHelper.getId(this, "btn_exit"));
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKExit();
            }
        });
    }

    @Override
    public void onStart() {
        // The SDK hook runs before the framework's, here and in every override below.
        SySdk.getInstance().onStart();
        super.onStart();
        Log.i(TAG, "onStart~");
    }

    @Override
    public void onRestart() {
        SySdk.getInstance().onRestart();
        super.onRestart();
        Log.i(TAG, "onRestart~");
    }

    @Override
    public void onResume() {
        SySdk.getInstance().onResume();
        super.onResume();
        Log.i(TAG, "onResume~");
    }

    @Override
    public void onPause() {
        SySdk.getInstance().onPause();
        super.onPause();
        Log.i(TAG, "onPause~");
    }

    @Override
    public void onStop() {
        SySdk.getInstance().onStop();
        super.onStop();
        Log.i(TAG, "onStop~");
    }

    @Override
    public void onDestroy() {
        SySdk.getInstance().onDestroy();
        // Undoes the registration made in onCreate. It must run only once per registration,
        // because unregistering a receiver that is not registered throws IllegalArgumentException.
        ScreenUtils.getInstance().stopListen();
        super.onDestroy();
        Log.i(TAG, "onDestroy~");
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The intent is handed unchanged to the SDK before the framework sees it; the two
        // overrides below do the same with their arguments.
        SySdk.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SySdk.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SySdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
