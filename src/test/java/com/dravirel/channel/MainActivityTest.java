/*
 * Robolectric tests that drive MainActivity through its buttons, broadcasts and lifecycle, then
 * check what comes out: toasts, log lines under the SDK tags, the intents the activity starts, and
 * the orders recorded by the SdkServer from TestSupport. Every test first resets the app's
 * singletons and builds a new activity, but the server lives for the whole run and keeps its
 * orders. Clicks idle the main looper. Results that come back from the server later are polled
 * with TestSupport.waitFor until a toast count or a log line appears.
 */
package com.dravirel.channel;

import static com.dravirel.testing.TestSupport.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.dravirel.sdk.PayParams;
import com.dravirel.sdk.utils.ResourceHelper;
import com.dravirel.testing.TestSupport;
import com.suyousdk.SyPay;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every test in the run, so its order map still holds orders from earlier tests.
     */
    private SdkServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Resetting comes before buildActivity so the new activity creates fresh SDK singletons
     * instead of reusing an earlier test's. setup() runs the activity through create, start and
     * resume.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        server = TestSupport.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Ids are resolved by resource name. Idling afterwards runs the work the click posted before
     * any assertion.
     */
    private void click(String id) {
        activity.findViewById(ResourceHelper.getId(activity, id)).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * The count is cumulative over the test (1, 2, 3 in the login test), so each call waits for
     * exactly one new toast.
     */
    private void loginToast(int count) throws Exception {
        click("btn_login");
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == count);
    }

    @Test
    public void loginToastsServerUserOrFailureWhenRefusedOrUnreachable() throws Exception {
        loginToast(1);
        // Expects the same digits twice, as in "123456;;player123456", with the uid above 100000.
        Matcher m = Pattern.compile("(\\d+);;player(\\d+)").matcher(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast(), m.matches());
        assertEquals(m.group(1), m.group(2));
        assertTrue(Long.parseLong(m.group(1)) > 100000);
        // the sign-in stand-in answers an empty uid: the server refuses it
        activity.getSharedPreferences("mi_commplatform", 0).edit().putString("uid", "").commit();
        loginToast(2);
        assertEquals("获取用户信息失败，请重新登陆", ShadowToast.getTextOfLatestToast());
        // the server can't be reached
        activity.getSharedPreferences("mi_commplatform", 0).edit().remove("uid").commit();
        TestSupport.setting("sdkUrl", "http://127.0.0.1:1/");
        loginToast(3);
        assertEquals("获取用户信息失败，请重新登陆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payCreatesServerOrderAndBillsItsNumberForSix() throws Exception {
        // The server keeps orders across tests, so only the difference in count is checked.
        int before = server.getOrders().size();
        // 6.50 can't be billed in whole yuan: no order and no bill
        PayParams odd = new PayParams();
        odd.setProductId("3");
        odd.setBuyNum(1);
        odd.setPrice(650);
        odd.setProductDesc("6.5");
        SyPay.getInstance().pay(activity, odd);
        click("btn_pay");
        // The first miUniPay log line marks the end of the btn_pay purchase.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("MiCommplatform").stream()
                .anyMatch(l -> l.msg.startsWith("miUniPay")));
        Map<String, Map<String, String>> orders = server.getOrders();
        assertEquals(before + 1, orders.size());
        // Takes the last key in the map's iteration order as the newest order.
        String orderNum = orders.keySet().stream().reduce((a, b) -> b).get();
        assertEquals("1", orders.get(orderNum).get("productId"));
        assertEquals("600", orders.get(orderNum).get("price"));
        // The amount is logged in whole units: price 600 becomes amount=6.
        assertTrue(logged("MiCommplatform", "miUniPay cpOrderId=" + orderNum + " amount=6"));
        // Exactly one miUniPay line shows that the 6.50 payment produced no bill.
        assertEquals(1, ShadowLog.getLogsForTag("MiCommplatform").stream()
                .filter(l -> l.msg.startsWith("miUniPay")).count());
    }

    @Test
    public void storeButtonsOpenTheStoresOrReportNone() {
        // Each row holds the button id, the expected view URI, and the package the intent targets
        // (null means no package is set).
        String[][] expected = {
                {"btn_report_role", "market://details?id=com.dravirel.channel", null},
                {"btn_report_role2", "market://details?id=com.dravirel.channel", "com.xiaomi.market"},
                {"btn_report_role3", "migamecenter://details?pkgname=com.dravirel.channel", "com.xiaomi.gamecenter"}};
        for (String[] e : expected) {
            click(e[0]);
            assertEquals("support OpenMarket !!", ShadowToast.getTextOfLatestToast());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(e[1]), intent.getData());
            assertEquals(e[2], intent.getPackage());
        }
        // no store installed: reported through onResult
        shadowOf(activity.getApplication()).checkActivities(true);
        click("btn_report_role3");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("SDKDelegate", "onResult:no store can open com.dravirel.channel"));
    }

    @Test
    public void exitDialogConfirmEndsAppAndCancelKeepsIt() {
        // Cancel runs first, while the activity is still alive. Confirming finishes it and marks
        // the process killed, which would spoil a later cancel check.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            click("btn_exit");
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(activity.getMainLooper()).idle();
            boolean confirmed = button == AlertDialog.BUTTON_POSITIVE;
            assertEquals(confirmed, activity.isFinishing());
            assertEquals(confirmed, ShadowProcess.wasKilled(Process.myPid()));
        }
    }

    @Test
    public void startRegistersPushForwardsLifecycleAndListensToScreen() {
        assertTrue(logged("MiPushClient", "registerPush appId=2882303761520000001 appKey=5172000000001"));
        String[] screen = {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT};
        String[] logs = {"onScreenOn~~", "onScreenOff~~", "userPresent~~"};
        // Each broadcast is followed by idling so the registered receiver runs before its log line
        // is checked.
        for (int i = 0; i < 3; i++) {
            activity.getApplication().sendBroadcast(new Intent(screen[i]));
            shadowOf(activity.getMainLooper()).idle();
            assertTrue(logs[i], logged("SDKDelegate", "ScreenUtils " + logs[i]));
        }
        // Drives the callbacks that setup() does not reach. The result callbacks are called
        // directly, and the lifecycle chain ends in destroy, so each one named below must have
        // been forwarded.
        controller.newIntent(new Intent());
        activity.onActivityResult(1, 0, null);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        for (String call : new String[] {"onCreate", "onStart", "onResume", "onNewIntent", "onActivityResult",
                "onRequestPermissionsResult", "onPause", "onStop", "onRestart", "onDestroy"}) {
            assertTrue(call, logged("SDKDelegate", "MiActivityCallback " + call));
        }
        // With logs cleared, a screen-on after destroy must log nothing, which shows the receiver
        // no longer listens.
        ShadowLog.clear();
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(logged("SDKDelegate", "ScreenUtils onScreenOn~~"));
    }
}
