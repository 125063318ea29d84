package com.dravirel.sdk.utils;

import android.content.Context;

import com.dravirel.dialog.ResourceUtils;

/**
 * Resource ids by name, for the host activity; the lookup itself is ResourceUtils'.
 */
public class ResourceHelper {
    public static int getLayoutId(Context context, String name) {
        return ResourceUtils.getLayoutId(context, name);
    }

    public static int getId(Context context, String name) {
        return ResourceUtils.getId(context, name);
    }
}
