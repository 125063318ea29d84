/*
 * Drives AuthorizationActivity under Robolectric through the launch flow: the privacy dialog,
 * acceptance, the permission request and the hand-off to MainActivity. Each test resets app state
 * and calls TestSupport.server() first. The helpers launch the activity, click through the dialog
 * once it shows, and check that MainActivity was started and the activity is finishing. The second
 * test resets again midway to see what a fresh launch keeps.
 */
package com.seltezo.permission;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dravirel.channel.MainActivity;
import com.dravirel.dialog.ResourceUtils;
import com.dravirel.dialog.SyUtils;
import com.dravirel.testing.TestSupport;
import com.seltezo.permission.api.SYAUTH;

import java.net.ServerSocket;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.server();
    }

    private static AuthorizationActivity launch() {
        return Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
    }

    private static AuthorizationActivity launchAndAccept() throws Exception {
        AuthorizationActivity activity = launch();
        // The dialog shows only after the privacy answer arrives, so the click has to wait for it;
        // after a click on cancel_button, these tests expect the consent to be stored.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId(activity, "cancel_button")).performClick();
        return activity;
    }

    private static void assertEntersGame(Activity activity) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void acceptThenGrantAllEntersTheGameThroughSuccess() throws Exception {
        AuthorizationActivity activity = launchAndAccept();
        assertEquals(SyUtils.SUCCESS, SyUtils.getCookieInfo(activity, SyUtils.ONACCEPTKEY));
        assertTrue(logged("MiCommplatform", "onUserAgreed") && logged("SDKDelegate", "privacy accepted"));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The request must name exactly the phone and then the storage permission, in that order.
        assertArrayEquals(new String[] {PHONE, STORAGE}, asked);
        // Grants go on the shadow application before the result is delivered, so any permission
        // check made while handling it agrees with the result array.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(SYAUTH.REQUEST_CODE, asked, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(logged("SDKDelegate", "has got non force permission"));
        assertEntersGame(activity);
    }

    @Test
    public void refusingOneStillEntersAndALaterLaunchGoesStraightIn() throws Exception {
        AuthorizationActivity activity = launchAndAccept();
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        // Storage answers PERMISSION_DENIED; the activity logs the refusal but still goes on to
        // the game.
        activity.onRequestPermissionsResult(SYAUTH.REQUEST_CODE, new String[] {PHONE, STORAGE},
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertTrue(logged("SDKDelegate", "requestPermissionOnceOnly reject"));
        assertEntersGame(activity);

        TestSupport.resetApp(); // a new process: only the stored consent remains
        AuthorizationActivity later = launch();
        assertEntersGame(later); // at once, so with no fetch and no dialog
        // The second launch makes no permission request at all.
        assertNull(shadowOf(later).getLastRequestedPermission());
    }

    @Test
    public void privacyErrorsToastAndShowNoDialog() throws Exception {
        TestSupport.setting("channelKeyword", "unknown"); // the server refuses, without "data"
        launch();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("网络请求失败，请退出重试！", ShadowToast.getTextOfLatestToast());

        int closed;
        // Port 0 lets the system pick a free port; the socket closes at once, so a connection to
        // that port is refused and the error text carries the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        TestSupport.resetApp();
        TestSupport.setting("sdkUrl", "http://127.0.0.1:" + closed + "/");
        launch();
        // The first part's toast is still counted, so the second failure shows as a count of 2.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        String text = ShadowToast.getTextOfLatestToast();
        // This message extends the refused-answer one with more marks and includes ":" plus the
        // closed port.
        assertTrue(text, text.startsWith("网络请求失败，请退出重试！！！") && text.contains(":" + closed));
        // Neither failure may open the privacy dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
