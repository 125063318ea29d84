/*
 * Wraps the permissions that SYAUTH passes to authListener.reject; the array is kept as given.
 */
package com.seltezo.permission.runtime;

/**
 * The permissions that were refused.
 */
public class PermissionRequest {
    private final String[] permissions;

    public PermissionRequest(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
