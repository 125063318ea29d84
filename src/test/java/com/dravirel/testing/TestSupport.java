package com.dravirel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravirel.sdk.SDKParams;
import com.suyousdk.SySdk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/**
 * What the tests share: the SDK server stand-in on this machine, the reset of the app's
 * singletons (Robolectric keeps static fields from one test to the next), and waiting for the
 * server's answers to reach the main looper.
 */
public final class TestSupport {
    private static SdkServer server;
    public static final File CDN = new File("target/cdn");

    private TestSupport() {
    }

    /** The stand-in server, started once for the whole run; it serves target/cdn under /cdn/. */
    public static synchronized SdkServer server() throws IOException {
        if (server == null) {
            CDN.mkdirs();
            server = SdkServer.start(CDN);
        }
        return server;
    }

    /** Forgets the app's singletons and statics, as a new process would. */
    public static void resetApp() throws Exception {
        set("com.suyousdk.SySdk", "instance", null);
        set("com.suyousdk.SyUser", "instance", null);
        set("com.suyousdk.SyPay", "instance", null);
        set("com.dravirel.dialog.SyUserDialog", "mSyUserDialog", null);
        set("com.dravirel.dialog.SyUserDialog", "mActivity", null);
        set("com.dravirel.dialog.SyUserDialog", "dialogTitle", null);
        set("com.dravirel.dialog.SyUserDialog", "dialogRejectText", null);
        set("com.dravirel.dialog.SyUserDialog", "dialogAcceptText", null);
        set("com.dravirel.dialog.SyUserDialog", "channel", "");
        set("com.dravirel.dialog.SyUserDialog", "channelId", "");
        ((List<?>) get("com.dravirel.dialog.SyUserDialog", "extraShowList")).clear();
        set("com.dravirel.channel.ScreenUtils", "_instance", null);
        set("com.seltezo.permission.AuthorizationActivity", "mActivity", null);
        set("com.seltezo.permission.api.SYAUTH", "pendingListener", null);
        set("com.seltezo.permission.api.SYAUTH", "pendingPermissions", null);
        set("download.DownloadManager", "m_Instance", null);
        set("download.DownloadService", "m_OkHttpClientInstance", null);
    }

    /** Changes one of the SDK settings that the app has loaded. */
    public static void setting(String key, String value) throws Exception {
        SySdk.getInstance().loadSDKParams(RuntimeEnvironment.getApplication());
        Field properties = SDKParams.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((Properties) properties.get(SySdk.getInstance().getSDKParams())).setProperty(key, value);
    }

    /** Whether the app logged msg under tag. */
    public static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    private static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }
}
