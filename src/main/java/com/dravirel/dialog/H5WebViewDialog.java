package com.dravirel.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Shows a web page (an agreement or a policy) over the privacy dialog. The privacy dialog is
 * hidden while this one shows and comes back when it closes.
 */
public class H5WebViewDialog extends SyDialog implements View.OnClickListener {

    private SyUserDialog mUserDialog;
    private WebView mWebView;
    private String mWebUrl;

    public H5WebViewDialog(Activity activity, SyUserDialog userDialog) {
        super(activity, ResourceUtils.getStyleId(activity, "alert_dialog"));
        mUserDialog = userDialog;
    }

    /**
     * Each call makes a new dialog over the given privacy dialog, which may be null.
     */
    public static H5WebViewDialog getInstance(Activity activity, SyUserDialog userDialog) {
        return new H5WebViewDialog(activity, userDialog);
    }

    /**
     * Sets the page to show. It is loaded now if the WebView exists, otherwise when it is made.
     */
    public H5WebViewDialog setWebUrl(String url) {
        mWebUrl = url;
        if (mWebView != null && mWebUrl != null) {
            mWebView.loadUrl(mWebUrl);
        }
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDKDelegate", "-----H5WebViewDialog onCreate-----");
        setContentView(ResourceUtils.getLayoutId(getContext(), "sy_h5_dialog"));
        mWebView = (WebView) findViewById(ResourceUtils.getId(getContext(), "h5_webview"));
        Button closeButton = (Button) findViewById(ResourceUtils.getId(getContext(), "h5_close_button"));
        closeButton.setOnClickListener(this);

        // Pages open inside this WebView, not in an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        // 95% of the shorter screen edge wide, 80% of the screen height high.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int minWidth = Math.min(dm.widthPixels, dm.heightPixels);
        getWindow().setLayout((int) (minWidth * 0.95), (int) (dm.heightPixels * 0.8));

        setWebUrl(mWebUrl);
    }

    /**
     * Shows this dialog and hides the privacy dialog under it.
     */
    @Override
    public void show() {
        super.show();
        if (mUserDialog != null) {
            mUserDialog.hide();
        }
    }

    /**
     * Closes this dialog and shows the privacy dialog again. Back and touches outside close
     * through here too.
     */
    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && mUserDialog != null) {
            mUserDialog.show();
        }
    }

    /**
     * The close button closes this dialog.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId(getContext(), "h5_close_button")) {
            dismiss();
        }
    }
}
