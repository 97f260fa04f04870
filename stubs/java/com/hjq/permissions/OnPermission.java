/*
 * Stand-in for the permission library com.hjq.permissions, which no registry here serves: a small
 * replacement written for this project from the app's calls.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {
    void hasPermission(List<String> granted, boolean isAll);

    void noPermission(List<String> denied, boolean quick);
}
