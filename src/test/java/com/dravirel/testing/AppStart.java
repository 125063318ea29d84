/*
 * Runs the app by hand through JUnit. It launches AuthorizationActivity against the local server,
 * applies the taps given in the "taps" system property in order, and prints a text snapshot of the
 * screen after the launch and after each tap. show() waits for the screen to settle and prints it,
 * then builds each activity the app asked to start, because Robolectric does not launch them by
 * itself. It calls itself for each new activity. tap() either answers the pending permission
 * prompt or clicks a view found by id name. The first error is printed and ends the run.
 */
package com.dravirel.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltezo.permission.AuthorizationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app, not a test: mvn -q test -Dtest=AppStart -Dtaps="cancel_button grant btn_login".
 * Taps the named views (grant / deny answer the permission prompt), printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> current;
    /**
     * The request already answered. pending() compares against it by identity so the same prompt
     * is not offered twice.
     */
    private PermissionsRequest answered;
    /**
     * Filled by settle() and emptied by show(), which turns these intents into activities.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * The toast count at the last print. screen() names a toast only if more have been shown
     * since.
     */
    private int toasts;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.server();
    }

    @Test
    public void start() throws Exception {
        current = Robolectric.buildActivity(AuthorizationActivity.class).setup();
        show("launch " + AuthorizationActivity.class.getName());
        // Splitting an empty property gives one empty tap. That tap yields the non-null error "",
        // so the run prints a blank line and stops after the launch screen.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            String error = tap.isEmpty() ? "" : tap(tap);
            // null means the tap was done. Any other string is printed and ends the run.
            if (error != null) {
                System.out.println(error);
                return;
            }
            show("tap " + tap);
        }
    }

    private String tap(String name) {
        Activity activity = current.get();
        if (ShadowProcess.wasKilled(Process.myPid())) {
            return "the process was killed: " + name + " not done";
        }
        if (name.equals("grant") || name.equals("deny")) {
            PermissionsRequest request = pending();
            if (request == null) {
                return "no permission prompt is showing: " + name + " not done";
            }
            answered = request;
            // Results default to 0, which is PERMISSION_GRANTED. Granting also marks the
            // permissions granted in Robolectric so later checks pass, while deny fills in
            // PERMISSION_DENIED. The result is then handed to the activity as the system would.
            String[] asked = request.requestedPermissions;
            int[] results = new int[asked.length];
            if (name.equals("grant")) {
                shadowOf(app).grantPermissions(asked);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, asked, results);
            return null;
        }
        // Looks in the app's package first, then in "android", so framework ids such as dialog
        // buttons can be tapped too.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        View view = id == 0 ? null : top().findViewById(id);
        if (view == null) {
            return "unknown tap: no view with id " + name + " on the screen (nor grant / deny)";
        }
        view.performClick();
        return null;
    }

    /** Lets the app run until the screen settles, prints it, and launches the activities it started. */
    private void show(String step) throws InterruptedException {
        String screen = settle();
        System.out.println("== " + step + "\n" + screen);
        toasts = ShadowToast.shownToastCount();
        // Copied and cleared first because the nested show() calls below add to started.
        List<Intent> intents = new ArrayList<>(started);
        started.clear();
        for (Intent intent : intents) {
            Class<?> type = appClass(intent);
            if (Activity.class.isAssignableFrom(type)) {
                // The order follows the system's: pause the old activity, start and resume the new
                // one, then stop the old one. It is destroyed only if it finished. An intent with
                // no component, or whose class cannot be loaded, maps to Object and starts
                // nothing.
                ActivityController<? extends Activity> previous = current.pause();
                current = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
                show("launch " + type.getName());
            }
        }
    }

    /** Idles the main looper until the screen has changed and stayed so for 300 ms, at most 4 s. */
    private String settle() throws InterruptedException {
        // Stops once the screen differs from its state at entry and has stayed unchanged for more
        // than 300 ms. If it never changes, the loop runs the full 4 s. Started intents are
        // gathered on each pass so the snapshot can list them.
        String before = screen();
        String last = before;
        long end = System.currentTimeMillis() + 4000;
        long stable = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(i);
            }
            String now = screen();
            if (!now.equals(last)) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (!now.equals(before) && System.currentTimeMillis() - stable > 300) {
                break;
            }
            Thread.sleep(20);
        }
        return last;
    }

    private String screen() {
        Activity activity = current.get();
        Dialog dialog = dialog();
        StringBuilder out = new StringBuilder(dialog != null
                ? "dialog " + dialog.getClass().getName() + " over " : "activity ");
        out.append(activity.getClass().getName()).append(activity.isFinishing() ? " (finished)\n" : "\n");
        texts(top(), out);
        PermissionsRequest request = pending();
        if (request != null) {
            out.append("system permission prompt (grant / deny): ")
                    .append(Arrays.toString(request.requestedPermissions)).append('\n');
        }
        if (ShadowToast.shownToastCount() > toasts) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Intent i : started) {
            out.append("started: action=").append(i.getAction()).append(" data=").append(i.getData())
                    .append(" package=").append(i.getPackage()).append(" component=")
                    .append(i.getComponent() == null ? null : i.getComponent().flattenToShortString()).append('\n');
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            out.append("process killed\n");
        }
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        // A hidden view is skipped along with all of its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView t && t.getText().length() > 0) {
            // A view without an id prints as empty brackets.
            String id = t.getId() == View.NO_ID ? "" : t.getResources().getResourceEntryName(t.getId());
            out.append("  [").append(id).append("] ").append(t.getText()).append('\n');
        }
        if (view instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View top() {
        Dialog dialog = dialog();
        // Text is read from a showing dialog instead of the activity beneath it.
        return (dialog != null ? dialog.getWindow() : current.get().getWindow()).getDecorView();
    }

    private PermissionsRequest pending() {
        PermissionsRequest request = shadowOf(current.get()).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    private static Class<?> appClass(Intent intent) {
        try {
            // An intent with no component becomes Object, which show() does not launch.
            return intent.getComponent() == null ? Object.class : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }
}
