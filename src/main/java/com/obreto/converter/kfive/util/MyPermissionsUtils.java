package com.obreto.converter.kfive.util;

import android.app.Activity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * Asks for permissions and goes on only when all of them are granted.
 */
public class MyPermissionsUtils {

    public interface HavePermissionListener {
        void havePermission();
    }

    /**
     * Requests the permissions; havePermission() runs once all are granted. On a permanent denial
     * the user is sent ("turned") to the app's permission settings page.
     */
    public static void requestPermissionsTurn(Activity activity, HavePermissionListener listener,
                                              String... permissions) {
        XXPermissions.with(activity).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> granted, boolean all) {
                // A partial grant does not run the listener.
                if (all) {
                    listener.havePermission();
                }
            }

            @Override
            public void onDenied(List<String> denied, boolean never) {
                // A denial that can be asked again does nothing here. Returning from settings does
                // not re-run this request.
                if (never) {
                    // Opens settings for the whole requested set, not only the denied permissions.
                    XXPermissions.startPermissionActivity(activity, permissions);
                }
            }
        });
    }
}
