// Replaces com.hjq.permissions.OnPermissionCallback (XXPermissions, not served here); a replacement
// written from the app's callers (onGranted overridden; onDenied overridden with a super call, or left out).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** The granted ones of the requested permissions; all is true when every one was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** The denied ones; never is true when the system will not ask again (the settings page is left). */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
