/*
 * Checks that SySdk reports a refused order, a failed order and a failed init through the
 * listener's onResult. setUp installs a dynamic proxy as the SDK listener that records each
 * onResult call as its first two arguments joined by a space. The single test then reads those
 * results by position, waiting for the asynchronous payment results and checking the init result
 * at once.
 */
package com.suyousdk;

import static org.junit.Assert.*;

import android.app.Activity;

import com.dravirel.sdk.PayParams;
import com.dravirel.sdk.listener.SySdkListener;
import com.dravirel.testing.TestSupport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class SySdkTest {
    private SdkServer server;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        server = TestSupport.server();
        SySdk.getInstance().setSDKListener((SySdkListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SySdkListener.class}, (proxy, method, args) -> {
                    // Every other listener method returns null and records nothing.
                    if (method.getName().equals("onResult")) {
                        results.add(args[0] + " " + args[1]);
                    }
                    return null;
                }));
    }

    @Test
    public void refusedOrFailedOrderAndBadPluginReachOnResult() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SySdk.getInstance().init(activity);
        PayParams pp = new PayParams();
        pp.setProductId("1");
        pp.setProductDesc("d");
        pp.setBuyNum(1);
        // Product 1 costs 600 in SdkServer's catalogue, so 500 for one unit fails its price check
        // and no order is stored.
        pp.setPrice(500);
        int before = server.getOrders().size();
        SyPay.getInstance().pay(activity, pp);
        TestSupport.waitFor(() -> results.size() == 1);
        assertTrue(results.get(0), results.get(0).startsWith("31 order refused:"));
        assertEquals(before, server.getOrders().size());
        // No miUniPay log line: a refused order never reaches channel billing.
        assertTrue(ShadowLog.getLogsForTag("MiCommplatform").stream().noneMatch(l -> l.msg.startsWith("miUniPay")));

        TestSupport.setting("sdkUrl", "http://127.0.0.1:1/");
        pp.setPrice(600);
        SyPay.getInstance().pay(activity, pp);
        TestSupport.waitFor(() -> results.size() == 2);
        assertTrue(results.get(1), results.get(1).startsWith("31 order failed:"));

        TestSupport.setting("userPlugin", "com.dravirel.channel.NoSuchUser");
        SySdk.getInstance().init(activity);
        // No wait: the missing plugin class is reported during init itself, as the third result.
        assertEquals(3, results.size());
        assertTrue(results.get(2), results.get(2).startsWith("30 init failed:"));
    }
}
