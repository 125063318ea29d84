package com.dravirel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the SDK dialogs.
 */
public class SyDialog extends Dialog {

    public SyDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Returns the shared privacy dialog, see SyUserDialog.getInstance.
     */
    public static SyUserDialog getUserDialog(Activity activity) {
        return SyUserDialog.getInstance(activity);
    }

    /**
     * Sets the layout width, in pixels, of the view whose id name is viewName. Call it after
     * setContentView.
     */
    public void setLayoutContainerWidth(int width, String viewName) {
        View view = findViewById(ResourceUtils.getId(getContext(), viewName));
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }
}
