/*
 * Holds the update configuration that Gson fills from JSON by matching the snake_case field names,
 * and answers the questions the update check asks about it. Fields missing from the JSON keep the
 * Java defaults of false, 0 or null.
 */
package com.cynedex.radiotupi.models;

import android.os.Build;

import java.util.List;

/**
 * Configuração JSON de atualização do aplicativo.
 */
public class AppUpdate {
    public boolean update_available;
    public boolean auto_update_enabled;
    public boolean use_play_store;
    public boolean manual_update_only;
    public boolean force_update;
    public int min_sdk_version;
    public int latest_version_code;
    public String latest_version_name;
    public String download_url;
    public List<String> whats_new;
    public String update_title;
    public String update_message;
    public String update_button_text;
    public String cancel_button_text;

    public boolean isUpdateAvailable() {
        return update_available;
    }

    public boolean isAutoUpdateEnabled() {
        return auto_update_enabled;
    }

    public boolean shouldUsePlayStore() {
        return use_play_store;
    }

    public boolean isManualUpdateOnly() {
        return manual_update_only;
    }

    public boolean isForceUpdate() {
        return force_update;
    }

    public boolean isAndroidVersionSupported() {
        // With min_sdk_version 21, a device on API 21 or newer passes; a missing field reads 0, so
        // every device passes.
        return Build.VERSION.SDK_INT >= min_sdk_version;
    }

    public boolean hasNewerVersion(int currentVersionCode) {
        // Strictly greater: with installed code 12, a latest code of 13 is newer but 12 is not, as
        // the check table expects.
        return latest_version_code > currentVersionCode;
    }
}
