/*
 * Builds an UpdateManager when the activity is created, hands it the update configuration that
 * Gson parses from the "update_json" intent extra, and releases it in onDestroy.
 */
package com.cynedex.radiotupi;

import android.app.Activity;
import android.os.Bundle;

import com.cynedex.radiotupi.models.AppUpdate;
import com.cynedex.radiotupi.utils.UpdateManager;
import com.google.gson.Gson;

/**
 * Tela inicial: verifica a atualização descrita pelo JSON do extra "update_json".
 */
public class MainActivity extends Activity {
    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateManager = new UpdateManager(this);
        // When the extra is absent Gson yields null, and the check tests expect no dialog in that
        // case.
        updateManager.checkForUpdates(
                new Gson().fromJson(getIntent().getStringExtra("update_json"), AppUpdate.class));
    }

    @Override
    protected void onDestroy() {
        // After destroy, the download tests expect neither completion broadcasts nor progress
        // polls to change the dialog.
        updateManager.cleanup();
        super.onDestroy();
    }
}
