/*
 * Robolectric test of the start screen that also supplies shared helpers for the other update
 * tests: the example configuration, a way to derive variants with one field changed, launchers
 * that pass JSON through the "update_json" extra, and access to the latest dialog. Its one test
 * checks the dialog built from the example: the title, a message followed by a bulleted list of
 * news, and the labels of both buttons.
 */
package com.cynedex.radiotupi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynedex.radiotupi.utils.UpdateManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The README's example configuration; the app's versionCode is 12. */
    public static final String EXAMPLE = "{\"update_available\": true, \"auto_update_enabled\": true,"
            + " \"use_play_store\": false, \"manual_update_only\": false, \"force_update\": false,"
            + " \"min_sdk_version\": 21, \"latest_version_code\": 13, \"latest_version_name\": \"1.3.0\","
            + " \"download_url\": \"https://appvendor.example/radio_tupi_fm.apk\","
            + " \"whats_new\": [\"Novo player\", \"Correções\"], \"update_title\": \"Nova versão disponível\","
            + " \"update_message\": \"A versão 1.3.0 está disponível.\","
            + " \"update_button_text\": \"Atualizar\", \"cancel_button_text\": \"Depois\"}";

    /** The example with one field replaced, such as "\"force_update\": true". */
    public static String example(String field) {
        // The example is parsed afresh on every call, so a variant never changes EXAMPLE.
        JsonObject json = JsonParser.parseString(EXAMPLE).getAsJsonObject();
        // The argument is wrapped in braces and parsed as an object, so each of its keys replaces
        // or adds a key of the example; several comma-separated fields also work.
        JsonParser.parseString("{" + field + "}").getAsJsonObject()
                .entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
        return json.toString();
    }

    public static ActivityController<MainActivity> start(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup drives the activity through create, start and resume, so the update check has
        // already run when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent.putExtra("update_json", json)).setup();
    }

    public static MainActivity launch(String json) {
        return start(json).get();
    }

    public static AlertDialog latestDialog() {
        // Only the most recent dialog is returned, cast to the appcompat AlertDialog the update
        // dialog is built as.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Before
    public void resetSession() {
        // resetUpdateState is static, so the session state it clears is shared by every
        // UpdateManager; clearing it first keeps a dialog shown in an earlier test from
        // suppressing this one.
        UpdateManager.resetUpdateState();
    }

    @Test
    public void startShowsTheUpdateDialog() {
        launch(EXAMPLE);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nova versão disponível",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The expected message is update_message, a blank line and a "Novidades:" heading,
        // followed by one bullet per whats_new entry joined by newlines.
        assertTrue(message, message.startsWith("A versão 1.3.0 está disponível.\n\nNovidades:\n"));
        assertTrue(message, message.contains("• Novo player\n• Correções"));
        assertEquals("Atualizar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Depois", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
