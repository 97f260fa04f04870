/*
 * Stand-in for the permission library com.hjq.permissions, which no registry here serves: a small
 * replacement written for this project from the app's calls.
 */
package com.hjq.permissions;

public final class Permission {
    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    private Permission() {
    }
}
