// Replaces com.hjq.permissions.XXPermissions (XXPermissions, not served here); a replacement written from
// the app's callers (App: setScopedStorage; screens: with(..).permission(..).request(..), isGranted,
// startPermissionActivity, whose result the activity hands to turnSystemPermissionBack).
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks permissions through Android's own API and asks the system for those not yet granted.
 * All-files access (MANAGE_EXTERNAL_STORAGE) on Android 11+ is granted only on its settings page, so a
 * request reports it denied with never = true when it is not granted.
 */
public final class XXPermissions {

    /**
     * Request code of the system permission dialog and of the settings page that
     * {@link #startPermissionActivity} opens for a result.
     */
    public static final int REQUEST_CODE = 1025;

    private static final String FRAGMENT_TAG = "com.hjq.permissions.request";

    /** The app works with scoped storage: below Android 11 all-files access stands for READ/WRITE_EXTERNAL_STORAGE. */
    private static boolean sScopedStorage;

    private final Context mContext;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Context context) {
        mContext = context;
    }

    public static void setScopedStorage(boolean scopedStorage) {
        sScopedStorage = scopedStorage;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        Collections.addAll(mPermissions, permissions);
        return this;
    }

    /** Reports the already granted ones and asks the system for the others (see the class comment). */
    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> ask = new ArrayList<>();
        for (String permission : mPermissions) {
            if (isGrantedOne(mContext, permission)) {
                granted.add(permission);
            } else if (onSettingsPageOnly(permission)) {
                denied.add(permission);
            } else {
                ask.add(permission);
            }
        }
        if (!ask.isEmpty() && mContext instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) mContext;
            PermissionFragment fragment = new PermissionFragment();
            fragment.mAsk = ask;
            fragment.mGranted = granted;
            fragment.mDenied = denied;
            fragment.mCallback = callback;
            activity.getSupportFragmentManager().beginTransaction()
                    .add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        } else {
            denied.addAll(ask);
            report(mContext instanceof Activity ? (Activity) mContext : null, granted, denied, callback);
        }
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!isGrantedOne(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the all-files access page when that permission is among the given ones and not granted,
     * otherwise the app's details page, for a result with {@link #REQUEST_CODE}.
     */
    public static void startPermissionActivity(Activity activity, String... permissions) {
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent intent;
        if (Build.VERSION.SDK_INT >= 30 && Arrays.asList(permissions).contains(Permission.MANAGE_EXTERNAL_STORAGE)
                && !Environment.isExternalStorageManager()) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static boolean onSettingsPageOnly(String permission) {
        return Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                && (Build.VERSION.SDK_INT >= 30 || !sScopedStorage);
    }

    /** The runtime permissions that the system asks for in place of the given one. */
    private static List<String> systemNames(String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT < 30 && sScopedStorage) {
            return Arrays.asList(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE);
        }
        return Collections.singletonList(permission);
    }

    private static boolean isGrantedOne(Context context, String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        for (String name : systemNames(permission)) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void report(Activity activity, List<String> granted, List<String> denied,
                               OnPermissionCallback callback) {
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, isNever(activity, denied));
        }
    }

    /** True when one of the denied permissions can't be asked for again in a dialog. */
    private static boolean isNever(Activity activity, List<String> denied) {
        for (String permission : denied) {
            if (onSettingsPageOnly(permission)) {
                return true;
            }
            if (activity != null) {
                for (String name : systemNames(permission)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A fragment without a view that asks the system for the permissions and reports the answer. */
    public static final class PermissionFragment extends Fragment {

        List<String> mAsk;
        List<String> mGranted;
        List<String> mDenied;
        OnPermissionCallback mCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mCallback == null) {
                // Recreated by the system: the request and its callback are gone.
                removeSelf();
                return;
            }
            List<String> names = new ArrayList<>();
            for (String permission : mAsk) {
                names.addAll(systemNames(permission));
            }
            requestPermissions(names.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mCallback == null) {
                return;
            }
            Activity activity = requireActivity();
            Set<String> answeredYes = new HashSet<>();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    answeredYes.add(permissions[i]);
                }
            }
            for (String permission : mAsk) {
                boolean granted = true;
                for (String name : systemNames(permission)) {
                    granted &= answeredYes.contains(name)
                            || ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
                }
                (granted ? mGranted : mDenied).add(permission);
            }
            OnPermissionCallback callback = mCallback;
            mCallback = null;
            removeSelf();
            report(activity, mGranted, mDenied, callback);
        }

        private void removeSelf() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
