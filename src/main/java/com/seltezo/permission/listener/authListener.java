package com.seltezo.permission.listener;

import com.seltezo.permission.runtime.PermissionRequest;

/**
 * Answer of a permission request: success when every listed permission is granted, reject with
 * the refused ones otherwise.
 */
public interface authListener {
    void reject(PermissionRequest request);

    void success();
}
