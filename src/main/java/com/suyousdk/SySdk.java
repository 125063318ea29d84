/*
 * Runs as one process-wide singleton shared by the game, the launcher activity and the channel
 * plugins. The settings must be loaded by loadSDKParams (from AuthActivity or init) before
 * anything reads sdkParams. The game should call setSDKListener before init, or the init result is
 * dropped; init then builds the user and pay plugins by class name. Server calls go through post,
 * which sends a form on OkHttp's threads and hops back to the main thread, so the handlers of
 * account, order and getPrivacy run on the main thread. The host activity's lifecycle calls are
 * passed to every registered IActivityCallback.
 */
package com.suyousdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dravirel.sdk.IActivityCallback;
import com.dravirel.sdk.IPay;
import com.dravirel.sdk.InitResult;
import com.dravirel.sdk.PayParams;
import com.dravirel.sdk.SDK;
import com.dravirel.sdk.SDKParams;
import com.dravirel.sdk.UserAdapter;
import com.dravirel.sdk.listener.HelpListener;
import com.dravirel.sdk.listener.PrivacyListener;
import com.dravirel.sdk.listener.SySdkListener;
import com.dravirel.sdk.log.SyLog;
import com.dravirel.sdk.verify.SyAccount;
import com.dravirel.sdk.verify.SyToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: it loads the settings, creates the channel's user and pay plugins,
 * forwards the host activity's lifecycle to the channel, talks to the SDK server and hands the
 * results to the game's SySdkListener.
 */
public class SySdk extends SDK {
    private static final String TAG = "SDKDelegate";
    /** The settings file in the app's assets. */
    public static final String SETTINGS_FILE = "sy_sdk.properties";
    /** onResult codes for the failures that the SDK reports. */
    public static final int CODE_INIT_FAIL = 30;
    public static final int CODE_PAY_FAIL = 31;
    public static final int CODE_OPEN_MARKET_FAIL = 32;

    /**
     * Created lazily by getInstance; SDK.getInstance returns this same object.
     */
    private static SySdk instance;

    /**
     * Null until loadSDKParams runs; getChannel, init and post read it.
     */
    private SDKParams sdkParams;
    /**
     * Set only by init, so getAppName needs init first.
     */
    private Activity activity;
    private SySdkListener listener;
    private UserAdapter userPlugin;
    private IPay payPlugin;
    /**
     * Callbacks get lifecycle calls in the order they were added.
     */
    private final List<IActivityCallback> activityCallbacks = new ArrayList<>();
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client for every server call, so they share its connection pool.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Set to true by setAcceptPrivacy; nothing in this class resets it to false.
     */
    private boolean acceptPrivacy = false;

    /** Receives one reply of the SDK server, on the main thread. */
    private interface ReplyHandler {
        void onReply(JSONObject reply);

        void onError(String code, String message);
    }

    /**
     * Synchronized, so two threads calling at once still get one instance.
     */
    public static synchronized SySdk getInstance() {
        if (instance == null) {
            instance = new SySdk();
        }
        return instance;
    }

    /**
     * Reads the settings file once; later calls keep what was read.
     */
    public synchronized void loadSDKParams(Context context) {
        // Once sdkParams is set, later calls return here, even with another context.
        if (sdkParams != null) {
            return;
        }
        Properties properties = new Properties();
        // Try-with-resources closes the asset stream whether or not the load succeeds.
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            // A UTF-8 reader lets non-ASCII values load intact; Properties.load on a raw stream
            // would read ISO-8859-1.
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A missing or unreadable file leaves the Properties empty, so every getString then
            // gives "".
            SyLog.i(TAG, "load " + SETTINGS_FILE + " failed:" + e);
        }
        // Set even after a failed read, so the early return holds and callers get "" instead of a
        // null sdkParams.
        sdkParams = new SDKParams(properties);
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public String getChannel() {
        // "" when the settings have no channel key; account and order send it as is.
        return sdkParams.getString("channel");
    }

    public String getChannelKeyword() {
        return sdkParams.getString("channelKeyword");
    }

    public void setSDKListener(SySdkListener sdkListener) {
        listener = sdkListener;
    }

    /**
     * Keeps the activity and creates the channel's plugins that the settings name, through their
     * (Activity) constructors; the callbacks of earlier plugins are dropped.
     */
    public void init(Activity activity) {
        this.activity = activity;
        // Does nothing if AuthActivity already loaded the settings.
        loadSDKParams(activity);
        // Cleared before the plugins are built, so callbacks registered while their constructors
        // run are kept.
        activityCallbacks.clear();
        try {
            // A missing setting gives Class.forName(""), which throws; the class needs a public
            // constructor taking an Activity.
            userPlugin = (UserAdapter) Class.forName(sdkParams.getString("userPlugin"))
                    .getConstructor(Activity.class).newInstance(activity);
            payPlugin = (IPay) Class.forName(sdkParams.getString("payPlugin"))
                    .getConstructor(Activity.class).newInstance(activity);
        } catch (Exception e) {
            SyLog.i(TAG, "init failed:" + e);
            // If the user plugin was built but the pay plugin failed, userPlugin is already the
            // new one while payPlugin keeps its earlier value, null on a first init; onInitResult
            // is not called.
            onResult(CODE_INIT_FAIL, "init failed:" + e);
            return;
        }
        // With no listener set yet, the init result is lost.
        if (listener != null) {
            listener.onInitResult(new InitResult());
        }
    }

    public UserAdapter getUserPlugin() {
        return userPlugin;
    }

    public IPay getPayPlugin() {
        return payPlugin;
    }

    public boolean isSupportMethod(String method) {
        // True when either plugin supports the method; a null plugin counts as not supporting it.
        return (userPlugin != null && userPlugin.isSupportMethod(method))
                || (payPlugin != null && payPlugin.isSupportMethod(method));
    }

    public void runOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs later and not inline.
        mainHandler.post(runnable);
    }

    public void setActivityCallback(IActivityCallback callback) {
        // Duplicates are kept, so a callback added twice gets each lifecycle call twice.
        activityCallbacks.add(callback);
    }

    public void setAcceptPrivacy() {
        acceptPrivacy = true;
        SyLog.i(TAG, "privacy accepted");
    }

    public String getAppName() {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    /**
     * Finishes the activity, then kills the process.
     */
    public void exit(Activity activity) {
        // finish only schedules the close, and the process is killed right after, so the
        // activity's later lifecycle steps may not run.
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ---- results for the game's listener ----

    @Override
    public void onAuthResult(SyToken syToken) {
        // Each forward to the game is silently dropped when no listener is set.
        if (listener != null) {
            listener.onAuthResult(syToken);
        }
    }

    @Override
    public void onLogout() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    /**
     * Private; it reports the CODE_ failures above.
     */
    private void onResult(int code, String message) {
        if (listener != null) {
            listener.onResult(code, message);
        }
    }

    // ---- the SDK server ----

    /**
     * Has the SDK server verify the channel's sign-in; the user plugin gets its answer, as a
     * token whose isSuc() is false when the server refused or could not be reached.
     */
    public void account(SyAccount syAccount) {
        Map<String, String> params = new HashMap<>();
        // sdkUserID goes out as uid and the token as session; a null value is left out by post.
        params.put("uid", syAccount.getSdkUserID());
        params.put("session", syAccount.getToken());
        params.put("channel", getChannel());
        post("account", params, new ReplyHandler() {
            @Override
            public void onReply(JSONObject reply) {
                // SyToken marks success only when the reply's code is 0; the raw reply is passed
                // along too.
                userPlugin.loginCallBack(new SyToken(reply), reply);
            }

            @Override
            public void onError(String code, String message) {
                // SyToken(null) has isSuc() false, and an empty JSONObject means the plugin never
                // gets a null reply.
                userPlugin.loginCallBack(new SyToken(null), new JSONObject());
            }
        });
    }

    /**
     * Has the SDK server create the order; its reply (orderNum, notify_url) goes to
     * listener.order, a refusal or failure to onResult.
     */
    public void order(final PayParams payParams, final HelpListener<SyAccount> helpListener) {
        Map<String, String> params = new HashMap<>();
        params.put("productId", payParams.getProductId());
        params.put("productName", payParams.getProductName());
        params.put("productDesc", payParams.getProductDesc());
        // Ints go out as decimal strings, so a price of 600 is sent as "600".
        params.put("price", String.valueOf(payParams.getPrice()));
        params.put("buyNum", String.valueOf(payParams.getBuyNum()));
        params.put("coinNum", String.valueOf(payParams.getCoinNum()));
        params.put("serverId", payParams.getServerId());
        params.put("serverName", payParams.getServerName());
        params.put("roleId", payParams.getRoleId());
        params.put("roleName", payParams.getRoleName());
        params.put("roleLevel", String.valueOf(payParams.getRoleLevel()));
        params.put("vip", payParams.getVip());
        params.put("extension", payParams.getExtension());
        params.put("channel", getChannel());
        post("order", params, new ReplyHandler() {
            @Override
            public void onReply(JSONObject reply) {
                // A reply with no code reads as -1 and is treated as a refusal.
                if (reply.optInt("code", -1) == 0) {
                    helpListener.order(payParams, reply);
                } else {
                    // A reply with no msg adds "" after the colon.
                    onResult(CODE_PAY_FAIL, "order refused:" + reply.optString("msg"));
                }
            }

            @Override
            public void onError(String code, String message) {
                onResult(CODE_PAY_FAIL, "order failed:" + message);
            }
        });
    }

    /**
     * Fetches the privacy document for the params' cpId.
     */
    public void getPrivacy(HashMap<String, String> params, final PrivacyListener privacyListener) {
        // The params are sent as given, and the reply goes to onSuccess whatever code it carries.
        post("privacy", params, new ReplyHandler() {
            @Override
            public void onReply(JSONObject reply) {
                privacyListener.onSuccess(reply);
            }

            @Override
            public void onError(String code, String message) {
                // code is "-1" for network or parse failures, otherwise the HTTP status such as
                // "500".
                privacyListener.onFailure(code, message);
            }
        });
    }

    /**
     * Posts the params as a form to the SDK server's path and hands its JSON reply, or the
     * failure, to the handler on the main thread.
     */
    private void post(String path, Map<String, String> params, final ReplyHandler handler) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are dropped, so their keys are absent from the form.
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        // The URL is sdkUrl followed directly by path, with no separator added; if sdkUrl is "",
        // the bare path is not a valid URL and url() throws IllegalArgumentException in the
        // caller's thread.
        Request request = new Request.Builder()
                .url(sdkParams.getString("sdkUrl") + path)
                .post(form.build())
                .build();
        // enqueue returns at once; the callback runs on an OkHttp background thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures, timeouts and cancellations arrive here and are reported
                // with code "-1".
                fail("-1", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including the early
                // return.
                try (Response r = response) {
                    // A non-2xx status is reported with its code, for example "404", and its
                    // status message.
                    if (!r.isSuccessful()) {
                        fail(String.valueOf(r.code()), r.message());
                        return;
                    }
                    // A body that is not a JSON object throws JSONException and ends in fail("-1",
                    // ...).
                    final JSONObject reply = new JSONObject(r.body().string());
                    // The parsed reply is handed over to the main thread before the handler sees
                    // it.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.onReply(reply);
                        }
                    });
                } catch (IOException | JSONException e) {
                    fail("-1", e.toString());
                }
            }

            // Logs the failure with the path, then delivers onError on the main thread like a
            // normal reply.
            private void fail(final String code, final String message) {
                SyLog.i(TAG, path + " failed:" + message);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.onError(code, message);
                    }
                });
            }
        });
    }

    // ---- stores ----

    /**
     * Opens the details page of this app (or of the app that appName names) in a store: the
     * store package pkgName when it is set, else the store packages and URI prefixes that
     * storeNames maps, tried in order, else any store.
     */
    public void openMarket(Activity activity, String pkgName, String storeNames, String appName) {
        // appName is used as the package id in the details URI; an empty value means this app's
        // own package.
        String appPkg = TextUtils.isEmpty(appName) ? activity.getPackageName() : appName;
        List<Intent> intents = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(pkgName)) {
                // setPackage limits the intent to that store package, so no other store can take
                // it.
                intents.add(marketIntent("market://details?id=", appPkg, pkgName));
            } else if (!TextUtils.isEmpty(storeNames)) {
                JSONObject stores = new JSONObject(storeNames);
                for (Iterator<String> keys = stores.keys(); keys.hasNext(); ) {
                    // A value that is not an object throws JSONException, and the call fails with
                    // code 32 before any store is tried.
                    JSONObject store = stores.getJSONObject(keys.next());
                    for (Iterator<String> pkgs = store.keys(); pkgs.hasNext(); ) {
                        String storePkg = pkgs.next();
                        intents.add(marketIntent(store.getString(storePkg), appPkg, storePkg));
                    }
                }
            } else {
                // A null package lets any installed app that handles the market URI take it.
                intents.add(marketIntent("market://details?id=", appPkg, null));
            }
        } catch (JSONException e) {
            onResult(CODE_OPEN_MARKET_FAIL, "bad storeNames:" + storeNames);
            return;
        }
        // Tries the intents in order; the first one that starts ends the call, and a missing store
        // moves on to the next.
        for (Intent intent : intents) {
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                SyLog.i(TAG, "no store for " + intent);
            }
        }
        // Also reached when storeNames is {}, since no intents were built.
        onResult(CODE_OPEN_MARKET_FAIL, "no store can open " + appPkg);
    }

    private Intent marketIntent(String uriPrefix, String appPkg, String storePkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriPrefix + appPkg));
        intent.setPackage(storePkg);
        // NEW_TASK opens the store in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // ---- the host activity's lifecycle, handed to the channel ----

    private void each(Consumer<IActivityCallback> call) {
        // A callback must not call setActivityCallback during this loop; changing the ArrayList
        // while iterating throws ConcurrentModificationException.
        for (IActivityCallback callback : activityCallbacks) {
            call.accept(callback);
        }
    }

    /**
     * The host activity calls these from its own lifecycle methods; nothing in SySdk hooks the
     * activity itself.
     */
    public void onCreate() {
        each(callback -> callback.onCreate());
    }

    public void onStart() {
        each(callback -> callback.onStart());
    }

    public void onRestart() {
        each(callback -> callback.onRestart());
    }

    public void onResume() {
        each(callback -> callback.onResume());
    }

    public void onPause() {
        each(callback -> callback.onPause());
    }

    public void onStop() {
        each(callback -> callback.onStop());
    }

    public void onDestroy() {
        each(callback -> callback.onDestroy());
    }

    public void onNewIntent(Intent intent) {
        each(callback -> callback.onNewIntent(intent));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        each(callback -> callback.onActivityResult(requestCode, resultCode, data));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same arrays go to every callback, so a change one callback makes is seen by the
        // next.
        each(callback -> callback.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }
}
