/*
 * Tests the rules that decide whether launching MainActivity shows the update dialog, the store
 * redirect that replaces the dialog, and the reminder timing that holds the dialog back once it
 * has been dismissed. Steps that need a fresh start clear both the static session state and the
 * stored preferences, and a dialog counts as shown when Robolectric's list of shown dialogs grows.
 */
package com.cynedex.radiotupi.utils;

import static com.cynedex.radiotupi.MainActivityTest.EXAMPLE;
import static com.cynedex.radiotupi.MainActivityTest.example;
import static com.cynedex.radiotupi.MainActivityTest.latestDialog;
import static com.cynedex.radiotupi.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.cynedex.radiotupi.MainActivity;
import com.cynedex.radiotupi.models.AppUpdate;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private SharedPreferences prefs;

    @Before
    public void resetSession() {
        UpdateManager.resetUpdateState();
        // The file name and mode 0 (private) match SharedPref, so the test reads what
        // UpdateManager stored.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("radio_tupi_prefs", 0);
    }

    private boolean dialogShown(Runnable check) {
        // Comparing the count before and after tells whether this check alone opened a dialog,
        // whatever earlier steps left behind.
        int before = ShadowDialog.getShownDialogs().size();
        check.run();
        return ShadowDialog.getShownDialogs().size() > before;
    }

    private void newSession() {
        UpdateManager.resetUpdateState();
        // commit writes synchronously, so the next launch sees empty preferences.
        prefs.edit().clear().commit();
    }

    private static void cancel() {
        // Pressing the negative button dismisses the dialog, and idling the looper lets the
        // effects of the click finish before the next step.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachRuleDecidesOnTheDialog() {
        // Each row pairs a configuration with whether a dialog is expected; null stands for a
        // missing extra, and each other false row changes one field of the example. The
        // download_url rows show that an unrecognized host and an empty address are refused while
        // a mixed-case host is accepted, and a latest code of 12, equal to the installed one, is
        // not offered.
        Object[][] table = {
            {null, false},
            {example("\"update_available\": false"), false},
            {example("\"auto_update_enabled\": false"), false},
            {example("\"manual_update_only\": true"), false},
            {example("\"min_sdk_version\": 99"), false},
            {example("\"download_url\": \"https://evilgithub.com/radio_tupi_fm.apk\""), false},
            {example("\"download_url\": \"\""), false},
            {example("\"latest_version_code\": 12"), false},
            {example("\"download_url\": \"https://dl.GitHub.com/radio_tupi_fm.apk\""), true},
            {EXAMPLE, true},
        };
        for (Object[] row : table) {
            newSession();
            // The row's JSON is the assertion message, so a failure names the configuration.
            assertEquals(String.valueOf(row[0]), row[1], dialogShown(() -> launch((String) row[0])));
        }
        newSession();
        launch(example("\"latest_version_code\": 12"));
        // Even when nothing newer exists, the latest code is stored as text.
        assertEquals("12", prefs.getString("last_checked_version", null));

        newSession();
        launch(example("\"force_update\": true"));
        assertTrue(latestDialog().isShowing());
        // A forced update hides the cancel button and makes the dialog non-cancelable, so the user
        // cannot dismiss it.
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(latestDialog()).isCancelable());
    }

    @Test
    public void playStoreRedirect() {
        // With use_play_store the launch opens a market link for the app's own package instead of
        // the download dialog.
        Intent market = shadowOf(launch(example("\"use_play_store\": true"))).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.cynedex.radiotupi", market.getDataString());

        // Without a store app the page opens in a browser.
        Intent page = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.cynedex.radiotupi"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(page, browser);
        // checkActivities makes startActivity fail for intents that nothing resolves, so the
        // market link fails and the fallback to the store page in the browser is exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent started = shadowOf(launch(example("\"use_play_store\": true"))).getNextStartedActivity();
        assertEquals(page.getData(), started.getData());
        // Neither launch showed a dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void reminderCalls() {
        MainActivity activity = launch(EXAMPLE);
        UpdateManager manager = new UpdateManager(activity);
        AppUpdate update = new Gson().fromJson(EXAMPLE, AppUpdate.class);
        // Dismissing the dialog starts the default 24-hour interval, so the same version is not
        // offered again straight away.
        cancel();
        assertFalse(dialogShown(() -> manager.checkForUpdates(update)));
        // A zero interval makes the reminder due at once, but a dialog already shown in this
        // session still blocks another until resetUpdateState.
        manager.setReminderInterval(0);
        assertTrue(dialogShown(() -> manager.checkForUpdates(update)));
        assertFalse(dialogShown(() -> manager.checkForUpdates(update)));
        UpdateManager.resetUpdateState();
        assertTrue(dialogShown(() -> manager.checkForUpdates(update)));

        manager.setReminderInterval(24);
        // resetUpdateReminders and forceUpdateCheck each make the next check show the dialog again
        // while the 24-hour interval is set, even within the same session.
        manager.resetUpdateReminders();
        assertTrue(dialogShown(() -> manager.checkForUpdates(update)));
        manager.forceUpdateCheck();
        assertTrue(dialogShown(() -> manager.checkForUpdates(update)));

        // A version not seen before shows inside the interval.
        cancel();
        // Code 14 differs from the stored 13, so it is offered despite the interval and is then
        // recorded.
        AppUpdate newer = new Gson().fromJson(example("\"latest_version_code\": 14"), AppUpdate.class);
        assertTrue(dialogShown(() -> manager.checkForUpdates(newer)));
        assertEquals("14", prefs.getString("last_checked_version", null));
    }
}
