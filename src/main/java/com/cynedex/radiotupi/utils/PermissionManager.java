/*
 * Asks the user for the two permissions an APK update needs, broad file access and installing
 * packages from this app, by opening the matching system settings screen or, on older devices, the
 * runtime storage prompt. Whether both are already held is answered by a new UpdateManager.
 */
package com.cynedex.radiotupi.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

/**
 * Verifica e solicita as permissões de armazenamento e de instalação de APKs.
 */
public class PermissionManager {
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1001;

    private final Context context;

    public PermissionManager(Context context) {
        this.context = context;
    }

    public boolean hasAllPermissions() {
        return new UpdateManager(context).hasAllPermissions();
    }

    public void requestStoragePermission() {
        // From API R onward, all-files access is granted on a settings screen rather than in a
        // runtime dialog; below that the prompt needs an Activity, so a plain Context asks for
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            openSettings(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        } else if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestInstallPermission() {
        // Below API O there is no per-app install setting, so nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openSettings(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        }
    }

    private void openSettings(String action) {
        Intent intent = new Intent(action, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
