/*
 * Robolectric tests of the privacy dialog, reached two ways: through AuthorizationActivity, which
 * fills it from the server's privacy document, and by calling SyUserDialog directly. launch()
 * polls until the dialog appears rather than assuming it shows during setup. open() taps a
 * clickable span, reads the URL the H5 dialog's WebView loaded, and closes that dialog again.
 * Views are found by resource name through ResourceUtils, always resolved against the test's
 * activity.
 */
package com.dravirel.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravirel.testing.TestSupport;
import com.seltezo.permission.AuthorizationActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {
    private Activity activity;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.server();
    }

    private void launch() throws Exception {
        // setup() alone is not enough: the dialog shows only after later main-looper work, so
        // waitFor keeps idling until one exists.
        activity = Robolectric.buildActivity(AuthorizationActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog();
    }

    private <T extends View> T view(Dialog d, String name) {
        return d.findViewById(ResourceUtils.getId(activity, name));
    }

    private String text(String name) {
        return this.<TextView>view(dialog, name).getText().toString();
    }

    /** Taps the link span over word: the URL that the H5 dialog loads (then closed), or null. */
    private String open(String word) {
        TextView content = view(dialog, "content_text");
        Spanned spanned = (Spanned) content.getText();
        // Uses the first place the word occurs. The spans tested are the ones covering its first
        // character.
        int at = spanned.toString().indexOf(word);
        for (ClickableSpan span : spanned.getSpans(at, at + 1, ClickableSpan.class)) {
            // The span must cover exactly the word, no more and no less.
            assertEquals(word, spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
            span.onClick(content);
            // The click has just opened the H5 dialog, so it is the latest one.
            Dialog h5 = ShadowDialog.getLatestDialog();
            String url = shadowOf((WebView) view(h5, "h5_webview")).getLastLoadedUrl();
            view(h5, "h5_close_button").performClick();
            // After the H5 dialog closes, the privacy dialog must be visible again.
            assertEquals(View.VISIBLE, dialog.getWindow().getDecorView().getVisibility());
            return url;
        }
        // No span over the word means the text is not a link.
        return null;
    }

    @Test
    public void showsTheServersDocumentAndItsLinksOpenTheirPages() throws Exception {
        launch();
        // Reads the same JSON file the server serves, taking the entry this channel uses.
        JSONObject doc = new JSONObject(Files.readString(Paths.get(SdkServer.PRIVACY))).getJSONObject("xiaomi");
        assertEquals(doc.getString("title"), text("title_text"));
        // The accept text goes on cancel_button and the reject text on confirm_button. The reject
        // test below therefore clicks confirm_button.
        assertEquals(doc.getString("accept"), text("cancel_button"));
        assertEquals(doc.getString("reject"), text("confirm_button"));
        String content = text("content_text");
        StringBuilder items = new StringBuilder();
        // The content of the data items, then the permissions items, joined in that order, must
        // form the start of the dialog text. A link item with an empty url must have no span, so
        // open() is expected to return null.
        for (JSONArray list : new JSONArray[] {doc.getJSONArray("data"), doc.getJSONArray("permissions")}) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                items.append(item.getString("content"));
                if (item.getString("type").equals("link")) {
                    String url = item.getString("url");
                    assertEquals(url.isEmpty() ? null : url, open(item.getString("content")));
                }
            }
        }
        assertTrue(content, content.startsWith(items.toString()));
        assertTrue(content, content.substring(items.length()).contains("游戏服务 SDK"));
        // The final link runs from the last "<<" up to the last "。".
        String miLink = content.substring(content.lastIndexOf("<<"), content.lastIndexOf("。"));
        assertEquals("https://privacy.mi.com/xiaomigame-sdk/zh_CN/", open(miLink));
    }

    @Test
    public void withoutExtraOnlyTheHeaderLinksCarryTheChannel() throws Exception {
        // A plain Activity with no server document. onPop receives a null extra.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SyUserDialog userDialog = SyUserDialog.getInstance(activity);
        userDialog.setChannel("c1");
        userDialog.setChannelId("42");
        userDialog.onPop(activity, null);
        dialog = userDialog;
        // The channel and channelId set above are appended to the header links as query
        // parameters.
        assertEquals("http://www.publisher.example/protocol2?channel=c1&channelId=42", open("<<服务协议>>"));
        assertEquals("http://www.publisher.example/policy2?channel=c1&channelId=42", open("<<隐私政策>>"));
    }

    @Test
    public void closedDialogShowsAgainVisibleAndANewActivityGetsItsOwn() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        SyUserDialog userDialog = SyUserDialog.getInstance(first.get());
        userDialog.show();
        // Idling for a second lets the out animation finish and dismiss the dialog.
        userDialog.cancel(); // closes through the out animation
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(userDialog.isShowing());
        userDialog.show();
        // Showing again must undo the hidden state the out animation left: the content is visible
        // and alpha is exactly 1.
        assertEquals(View.VISIBLE, userDialog.findViewById(android.R.id.content).getVisibility());
        assertEquals(1, userDialog.getWindow().getAttributes().alpha, 0);
        userDialog.dismiss();
        first.destroy(); // say, recreated: the new activity's dialog is bound to it
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance must bind to the new activity, not the destroyed one. The dialog's context
        // wraps it, so the activity is its base context.
        dialog = SyUserDialog.getInstance(activity);
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
    }

    @Test
    public void rejectFinishesAndKillsTheProcess() throws Exception {
        launch();
        // confirm_button carries the reject text.
        view(dialog, "confirm_button").performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
