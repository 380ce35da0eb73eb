/*
 * Drives the path that starts when the dialog's update button is pressed: the storage and install
 * permissions, the DownloadManager request and its destination, the progress the dialog shows
 * while the request is polled, the completion broadcast, the install button and the end of all
 * watching when the activity is destroyed. Each test gets temporary external storage whose public
 * Downloads folder is the target, with both permissions granted unless the test withdraws one.
 */
package com.cynedex.radiotupi.utils;

import static com.cynedex.radiotupi.MainActivityTest.EXAMPLE;
import static com.cynedex.radiotupi.MainActivityTest.latestDialog;
import static com.cynedex.radiotupi.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.cynedex.radiotupi.MainActivity;
import com.cynedex.radiotupi.R;
import com.cynedex.radiotupi.database.prefs.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
    private File downloads;
    private MainActivity activity;

    @Before
    public void device() {
        UpdateManager.resetUpdateState();
        // External storage and its public directories point into a temporary folder, so the APK
        // files created and deleted here stay inside the test.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        grant(true, true);
    }

    private void grant(boolean storage, boolean install) {
        Application app = RuntimeEnvironment.getApplication();
        // Storage access is modelled by the MANAGE_EXTERNAL_STORAGE app op, matching the all-files
        // access that PermissionManager requests; MODE_ERRORED denies it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                storage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Install permission is whatever canRequestPackageInstalls reports.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(install);
    }

    /** Shows the update dialog of a new MainActivity and presses its update button. */
    private void pressUpdate(ActivityController<MainActivity> controller) {
        activity = controller.get();
        // The launch must already have shown the dialog; the click runs the update action, and
        // idling lets the work it posts run.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** The latest request; Robolectric numbers them from 0. */
    private ShadowDownloadManager.ShadowRequest request() {
        return shadowOf(downloadManager().getRequest(downloadManager().getRequestCount() - 1));
    }

    private String text(int id) {
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    private int installButton() {
        return latestDialog().findViewById(R.id.install_button).getVisibility();
    }

    /** DownloadManager reports this state, and a second passes. */
    private void poll(int status, long bytesSoFar, long totalSize) {
        request().setStatus(status);
        request().setBytesSoFar(bytesSoFar);
        request().setTotalSize(totalSize);
        // One second of looper time lets the manager's progress update run and read the state just
        // set.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void updateButtonStartsTheDownload() throws IOException {
        // A file named like an earlier download of this app must be removed when a new download
        // starts, while an unrelated APK stays.
        File old = new File(downloads, "radio_tupi_fm_v1.1.0_1.apk");
        File other = new File(downloads, "other.apk");
        assertTrue(old.createNewFile() && other.createNewFile());
        pressUpdate(start(EXAMPLE));
        assertFalse(old.exists());
        assertTrue(other.exists());
        assertEquals(1, downloadManager().getRequestCount());
        assertEquals(Uri.parse("https://appvendor.example/radio_tupi_fm.apk"), request().getUri());
        String destination = request().getDestination().getPath();
        // The destination is the Downloads folder with a name built from latest_version_name and a
        // numeric suffix.
        assertTrue(destination, destination.matches(downloads + "/radio_tupi_fm_v1\\.3\\.0_\\d+\\.apk"));
        assertEquals("Iniciando download...", text(R.id.download_status));
        assertEquals("0%", text(R.id.progress_text));
        assertEquals(View.GONE, installButton());
        assertEquals("Download iniciado...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateButtonWithoutStoragePermissionOpensTheSettings() {
        grant(false, true);
        pressUpdate(start(EXAMPLE));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.cynedex.radiotupi", settings.getDataString());
        // Without storage access the update opens the settings screen and retries: two seconds
        // later a toast asks for the permission and nothing is queued, and once access is granted
        // the next retry two seconds on starts the download.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Permissão de armazenamento necessária para baixar a atualização",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloadManager().getRequestCount());
        grant(true, true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, downloadManager().getRequestCount());
    }

    @Test
    public void progressFollowsTheDownload() {
        pressUpdate(start(EXAMPLE));
        // 1572864 of 3145728 bytes is half, shown as 50%, and at 1048576 bytes per MB as 1.5 MB /
        // 3.0 MB.
        poll(DownloadManager.STATUS_RUNNING, 1572864, 3145728);
        assertEquals("50%", text(R.id.progress_text));
        assertEquals("Baixando... 1.5 MB / 3.0 MB", text(R.id.download_status));
        poll(DownloadManager.STATUS_PENDING, 0, 0);
        assertEquals("Download pendente...", text(R.id.download_status));
        poll(DownloadManager.STATUS_PAUSED, 0, 0);
        assertEquals("Download pausado - Tentando retomar...", text(R.id.download_status));
        // A successful status fills the bar to 100% and reveals the install button.
        poll(DownloadManager.STATUS_SUCCESSFUL, 3145728, 3145728);
        assertEquals("Download concluído!", text(R.id.download_status));
        assertEquals("100%", text(R.id.progress_text));
        assertEquals(View.VISIBLE, installButton());

        // Clearing the session state and stored reminders lets a second launch in the same test
        // show the dialog again.
        UpdateManager.resetUpdateState();
        new SharedPref(activity).clearUpdateCache();
        pressUpdate(start(EXAMPLE));
        poll(DownloadManager.STATUS_FAILED, 0, 0);
        assertEquals("Erro no download", text(R.id.download_status));
        assertEquals(View.GONE, installButton());
        // After a failed download the back key still closes the dialog.
        latestDialog().onBackPressed();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void completeBroadcastShowsTheInstallButton() {
        pressUpdate(start(EXAMPLE));
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // A completion for another id, one past ours, is ignored; only our request's id reveals
        // the install button.
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request().getId() + 1));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, installButton());
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request().getId()));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, installButton());
        assertEquals("Download concluído! Clique em 'Instalar' para atualizar.", ShadowToast.getTextOfLatestToast());

        UpdateManager.resetUpdateState();
        new SharedPref(activity).clearUpdateCache();
        pressUpdate(start(EXAMPLE));
        // The completion broadcast is checked against the request's status, so a failed request
        // reports an error instead of offering the install.
        request().setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request().getId()));
        ShadowLooper.idleMainLooper();
        assertEquals("Erro no download", text(R.id.download_status));
        assertEquals(View.GONE, installButton());
    }

    @Test
    public void destroyStopsWatchingTheDownload() {
        ActivityController<MainActivity> controller = start(EXAMPLE);
        pressUpdate(controller);
        // Destroying the activity runs UpdateManager.cleanup, after which neither the completion
        // broadcast nor a successful poll changes the dialog, which keeps its initial state.
        controller.destroy();
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request().getId()));
        poll(DownloadManager.STATUS_SUCCESSFUL, 1, 1);
        assertEquals("Iniciando download...", text(R.id.download_status));
        assertEquals(View.GONE, installButton());
    }

    @Test
    public void installButtonOpensTheInstaller() throws IOException {
        pressUpdate(start(EXAMPLE));
        poll(DownloadManager.STATUS_SUCCESSFUL, 1, 1);
        File apk = new File(request().getDestination().getPath());
        // Nothing exists at the destination yet, since createNewFile returns true, so the test
        // creates the APK that the installer will receive.
        assertTrue(apk.createNewFile());
        View install = latestDialog().findViewById(R.id.install_button);

        // Without install permission the button opens the unknown-sources settings for this
        // package instead of the installer.
        grant(true, false);
        install.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.cynedex.radiotupi", settings.getDataString());

        grant(true, true);
        install.performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is shared through the app's FileProvider authority under the downloads path,
        // with the package-archive MIME type and a read grant so the installer can open it.
        assertEquals("content://com.cynedex.radiotupi.fileprovider/downloads/" + apk.getName(),
                installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertTrue(apk.delete());
        install.performClick();
        // Once the file is gone, the button shows an error toast instead.
        assertEquals("Erro: Arquivo APK não encontrado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hasAllPermissionsNeedsStorageAndInstall() {
        UpdateManager manager = new UpdateManager(RuntimeEnvironment.getApplication());
        // Either permission alone is not enough; hasAllPermissions needs both.
        grant(true, false);
        assertFalse(manager.hasAllPermissions());
        grant(false, true);
        assertFalse(manager.hasAllPermissions());
        grant(true, true);
        assertTrue(manager.hasAllPermissions());
    }
}
