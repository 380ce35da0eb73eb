/*
 * Decides from a remote update description whether to offer a newer app version, downloads the
 * package through the system DownloadManager and hands it to the platform installer.
 * checkForUpdates runs a chain of gates, then showUpdateDialog; its confirm button leads through
 * downloadAndInstallUpdate to startDownload. startDownload enqueues the request, opens a progress
 * dialog, registers a completion receiver and starts a one-second poller; either can reveal the
 * install button, which calls installApk. Static flags shared by all instances stop the dialog
 * repeating within a process, SharedPref persists version and reminder data, and cleanup stops the
 * receiver and loops.
 */
package com.cynedex.radiotupi.utils;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cynedex.radiotupi.R;
import com.cynedex.radiotupi.database.prefs.SharedPref;
import com.cynedex.radiotupi.models.AppUpdate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.Locale;

/**
 * Gerenciador de atualizações do aplicativo.
 *
 * Responsável por:
 * - Verificar se há atualizações disponíveis
 * - Baixar o APK da nova versão
 * - Instalar a atualização
 *
 * Funcionamento:
 * 1. Compara a versão atual com a última versão disponível
 * 2. Baixa o APK se houver atualização
 * 3. Solicita instalação ao usuário
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";

    /**
     * Allowed download hosts: a host matches an entry when it equals it or ends with a dot plus
     * the entry, so subdomains match too.
     */
    private static final String[] TRUSTED_DOMAINS = {
        "appvendor.example",
        "github.com",
        "googleapis.com",
        "firebaseapp.com",
        "drive.google.com"
    };

    /**
     * Static, so it holds across instances for the whole process; set when the update dialog opens
     * and cleared on cancel, on dismissal without a running download, on install, on cleanup or on
     * a reset.
     */
    private static boolean isUpdateDialogShown = false;

    private static boolean hasShownUpdateToday = false;

    /**
     * True from startDownload until the download ends or the APK goes to the installer; while
     * true, dismissing the update dialog leaves isUpdateDialogShown set.
     */
    public static boolean isDownloadInProgress = false;

    private Context context;
    private AppUpdate appUpdate;
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; polling queries filter by it and completion broadcasts are matched
     * against it.
     */
    private long downloadId;
    private BroadcastReceiver downloadReceiver;

    /**
     * Set once the download succeeds or fails; it stops the poller and lets the progress dialog's
     * dismiss listener clear the static flags. Nothing in this class sets it back to false.
     */
    private boolean isDownloadComplete = false;
    /**
     * Keeps downloadAndInstallUpdate from issuing a second permission request and loop while one
     * is pending.
     */
    private boolean permissionRequested = false;

    private ProgressBar progressBar;
    private TextView progressText;
    private TextView downloadStatus;
    private Button installButton;
    private AlertDialog progressDialog;
    /**
     * Name chosen in startDownload under the public Downloads directory; installApk rebuilds the
     * path from it.
     */
    private String downloadedFileName;
    private Handler progressHandler;
    /**
     * Shared by the permission retry loop and the progress poller; cleanup removes whichever one
     * is currently stored.
     */
    private Runnable progressRunnable;

    private SharedPref sharedPref;

    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1001;


    /**
     * The Handler is bound to the main looper so its callbacks can update dialog views; the
     * context is also used to build dialogs.
     */
    public UpdateManager(Context context) {
        this.context = context;
        this.sharedPref = new SharedPref(context);
        this.progressHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Delegates to PermissionManager's own all-permissions check, not to this class's
     * hasAllPermissions.
     */
    private boolean hasStoragePermission() {
        PermissionManager permissionManager = new PermissionManager(context);
        return permissionManager.hasAllPermissions();
    }

    private void requestStoragePermission() {
        PermissionManager permissionManager = new PermissionManager(context);
        permissionManager.requestStoragePermission();
    }

    private void requestInstallPermission() {
        PermissionManager permissionManager = new PermissionManager(context);
        permissionManager.requestInstallPermission();
    }

    /**
     * Trims and parses the URL, lower-cases its host and tests it against each allowed domain;
     * null, empty or host-less URLs are rejected. Example: host objects.github.com ends with
     * .github.com and passes, while evilgithub.com fails because the match needs the preceding
     * dot.
     */
    private boolean isFromTrustedSource(String downloadUrl) {
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            return false;
        }
        
        String host = Uri.parse(downloadUrl.trim()).getHost();
        if (host == null || host.isEmpty()) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);

        for (String trustedDomain : TRUSTED_DOMAINS) {
            String domain = trustedDomain.toLowerCase(Locale.ROOT).trim();
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        
        return false;
    }

    public void checkForUpdates(AppUpdate appUpdate) {
        this.appUpdate = appUpdate;

        if (appUpdate == null) {
            Log.d(TAG, "No update info available");
            return;
        }

        if (!appUpdate.isUpdateAvailable()) {
            Log.d(TAG, "Update not available according to JSON configuration");
            return;
        }

        if (!appUpdate.isAutoUpdateEnabled()) {
            Log.d(TAG, "Auto-update desabilitado via configuração JSON");
            return;
        }

        // This redirect comes before the manual-only, Android-version and host checks, so a Play
        // Store configuration never reaches the download path.
        if (appUpdate.shouldUsePlayStore()) {
            Log.d(TAG, "Configurado para usar Play Store - redirecionando");
            redirectToPlayStore();
            return;
        }

        if (appUpdate.isManualUpdateOnly()) {
            Log.d(TAG, "Configurado apenas para atualização manual");
            return;
        }

        if (!appUpdate.isAndroidVersionSupported()) {
            Log.d(TAG, "Versão do Android não suportada para auto-update");
            return;
        }

        // Validar origem do download
        if (!isFromTrustedSource(appUpdate.download_url)) {
            Log.w(TAG, "Download URL is not from a trusted source: " + appUpdate.download_url);
            return;
        }

        // A stored last-seen version that differs from latest_version_code marks a newly published
        // release; if it is also newer than the installed code, the update cache and static flags
        // are reset and the version stored. Example: stored "41", remote 42, installed 41 resets
        // and stores "42"; a later check with 42 skips this branch.
        String currentLatest = String.valueOf(appUpdate.latest_version_code);
        String lastChecked = sharedPref.getLastCheckedVersion();

        if (!currentLatest.equals(lastChecked) && appUpdate.hasNewerVersion(getCurrentVersionCode()) && appUpdate.isUpdateAvailable()) {
            Log.d(TAG, "Nova versão detectada: " + currentLatest + " (anterior: " + lastChecked + ")");
            resetCacheForNewVersion();
            sharedPref.setLastCheckedVersion(currentLatest);
        }

        if (!shouldShowUpdateReminder(appUpdate)) {
            Log.d(TAG, "Update reminder not due yet");
            return;
        }

        if (isUpdateDialogShown) {
            Log.d(TAG, "Update dialog already shown in this session");
            return;
        }

        // When the app is already current the latest code is still stored, so the reset branch
        // above won't fire again for that version.
        if (appUpdate.hasNewerVersion(getCurrentVersionCode()) && appUpdate.isUpdateAvailable()) {
            showUpdateDialog();
        } else {
            Log.d(TAG, "App is up to date");
            sharedPref.setLastCheckedVersion(currentLatest);
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web store URL if starting it throws;
     * NEW_TASK is set so a non-Activity context can start it.
     */
    private void redirectToPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "Erro ao abrir Play Store", ex);
            }
        }
    }

    /**
     * The interval is stored in hours; 24 gives 24*60*60*1000 = 86,400,000 ms, so a reminder
     * recorded at time T is due again from T + 86,400,000.
     */
    private boolean shouldShowUpdateReminder(AppUpdate appUpdate) {

        long lastReminderDate = sharedPref.getLastUpdateReminderDate();
        long currentTime = System.currentTimeMillis();

        long reminderInterval = sharedPref.getUpdateReminderInterval();
        long intervalMillis = reminderInterval * 60 * 60 * 1000; // Converter horas para milissegundos

        return currentTime - lastReminderDate >= intervalMillis;
    }

    /**
     * Reseta o cache para nova versão
     */
    private void resetCacheForNewVersion() {
        Log.d(TAG, "Resetando cache para nova versão");
        
        // Clears the persisted update cache and the static session flags so the next
        // checkForUpdates can show the dialog again; a download already enqueued keeps running.
        sharedPref.clearUpdateCache();

        isUpdateDialogShown = false;
        hasShownUpdateToday = false;
        isDownloadInProgress = false;

        Log.d(TAG, "Cache resetado - nova versão será exibida");
    }

    /**
     * Reads the installed versionCode; returns 0 when the package lookup fails.
     */
    private int getCurrentVersionCode() {
        try {
            return context.getPackageManager()
                          .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Marks the dialog shown and records the reminder time before building it, so repeat calls
     * return at once and the next reminder waits a full interval. The message is update_message
     * plus a Novidades list with one "• " line per whats_new entry; a forced update makes the
     * dialog non-cancelable with no cancel button.
     */
    private void showUpdateDialog() {
        if (isUpdateDialogShown) {
            return;
        }
        
        isUpdateDialogShown = true;
        sharedPref.setLastUpdateReminderDate(System.currentTimeMillis());

        StringBuilder message = new StringBuilder();
        if (appUpdate.whats_new != null && !appUpdate.whats_new.isEmpty()) {
            message.append("\n\nNovidades:\n");
            for (String item : appUpdate.whats_new) {
                message.append("• ").append(item).append("\n");
            }
        }

        String fullMessage = appUpdate.update_message + message.toString();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(appUpdate.update_title)
                .setMessage(fullMessage)
                .setPositiveButton(appUpdate.update_button_text, (dialog, which) -> {
                    downloadAndInstallUpdate();
                })
                .setCancelable(!appUpdate.isForceUpdate())
                .setOnDismissListener(dialog -> {
                    // The confirm handler runs before dismissal, so if it started a download the
                    // flag stays set and the dialog is not offered again meanwhile.
                    if (!isDownloadInProgress) {
                        isUpdateDialogShown = false;
                    }
                });

        if (!appUpdate.isForceUpdate()) {
            builder.setNegativeButton(appUpdate.cancel_button_text, (dialog, which) -> {
                isUpdateDialogShown = false;
                dialog.dismiss();
            });
        }

        builder.show();
    }

    /**
     * Without permission it requests it once and rechecks every 2 seconds; the first failed
     * recheck shows a toast, and each one clears the flags and reposts, so checking continues
     * until permission arrives or cleanup removes the callback.
     */
    private void downloadAndInstallUpdate() {
        if (!hasStoragePermission()) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestStoragePermission();

                // Verifica a cada 2 segundos até o usuário conceder a permissão
                progressRunnable = () -> {
                    if (hasStoragePermission()) {
                        startDownload();
                    } else {
                        if (permissionRequested) {
                            Toast.makeText(context,
                                    "Permissão de armazenamento necessária para baixar a atualização",
                                    Toast.LENGTH_LONG).show();
                        }
                        isUpdateDialogShown = false;
                        permissionRequested = false;
                        progressHandler.postDelayed(progressRunnable, 2000);
                    }
                };
                progressHandler.postDelayed(progressRunnable, 2000);
            }
            return;
        }

        startDownload();
    }

    /**
     * Deletes every file in public Downloads whose name starts with radio_tupi_fm and ends with
     * .apk, which covers the names startDownload creates; a null listing skips deletion and any
     * exception is only logged.
     */
    private void cleanupOldApkFiles() {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
            
            File[] files = downloadsDir.listFiles((dir, name) -> 
                name.startsWith("radio_tupi_fm") && name.endsWith(".apk"));
            
            if (files != null) {
                for (File file : files) {
                    if (file.delete()) {
                        Log.d(TAG, "Arquivo antigo removido: " + file.getName());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao limpar arquivos antigos: " + e.getMessage());
        }
    }

    private void startDownload() {
        cleanupOldApkFiles();
        isDownloadInProgress = true;
        
        // The timestamp makes each file name unique; version 2.1 at 123456 ms gives
        // radio_tupi_fm_v2.1_123456.apk.
        long timestamp = System.currentTimeMillis();
        downloadedFileName = "radio_tupi_fm_v" + appUpdate.latest_version_name + "_" + timestamp + ".apk";
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // Shows a notification during and after the download and allows Wi-Fi, mobile, metered and
        // roaming networks.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appUpdate.download_url))
                .setTitle("Baixando atualização")
                .setDescription("Rádio Tupi FM v" + appUpdate.latest_version_name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        // Configurações específicas para versões mais recentes do Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresCharging(false)
                   .setRequiresDeviceIdle(false);
        }

        // Configurações adicionais para APKs
        request.setMimeType("application/vnd.android.package-archive")
               .addRequestHeader("User-Agent", "Mozilla/5.0");
        
        request.addRequestHeader("User-Agent", "RadioTupiFM/1.2.0")
               .addRequestHeader("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*")
               .addRequestHeader("Cache-Control", "no-cache");
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - usar DIRECTORY_DOWNLOADS
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadedFileName);
        } else {
            // Android 9 e anteriores - usar DIRECTORY_DOWNLOADS
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadedFileName);
        }

        // The dialog, receiver and poller are set up after enqueue so none of them runs before
        // downloadId holds the new id.
        downloadId = downloadManager.enqueue(request);

        showProgressDialog();
        
        registerDownloadReceiver();

        startProgressMonitoring();

        Toast.makeText(context, "Download iniciado...", Toast.LENGTH_SHORT).show();

        Log.d(TAG, "Download started with ID: " + downloadId + 
              ", URL: " + appUpdate.download_url + 
              ", File: " + downloadedFileName);
    }

    /**
     * Inflates the progress layout and keeps its views for updateProgress and the receiver; the
     * install button stays hidden until a successful download. The user can't cancel the dialog,
     * and its dismiss listener clears the static flags only once the download has finished.
     */
    private void showProgressDialog() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_download_progress, null);

        progressBar = dialogView.findViewById(R.id.progress_bar);
        progressText = dialogView.findViewById(R.id.progress_text);
        downloadStatus = dialogView.findViewById(R.id.download_status);
        installButton = dialogView.findViewById(R.id.install_button);

        progressBar.setMax(100);
        progressText.setText("0%");
        downloadStatus.setText("Iniciando download...");
        installButton.setVisibility(View.GONE);

        installButton.setOnClickListener(v -> installApk());

        progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("Baixando Atualização")
                .setView(dialogView)
                .setCancelable(false)
                .setOnDismissListener(dialog -> {
                    if (isDownloadComplete) {
                        isUpdateDialogShown = false;
                        isDownloadInProgress = false;
                    }
                })
                .create();

        progressDialog.show();
    }

    /**
     * Runs updateProgress immediately and then every 1000 ms until isDownloadComplete is true; it
     * replaces any permission runnable held in progressRunnable.
     */
    private void startProgressMonitoring() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isDownloadComplete) {
                    updateProgress();
                    progressHandler.postDelayed(this, 1000);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Queries the download by id; percentage and size text update only when the total is known and
     * positive. Example: 3,145,728 of 10,485,760 bytes gives 314572800 / 10485760 = 30% and "3.0
     * MB / 10.0 MB"; String.format uses the default locale, so the decimal separator follows the
     * device language.
     */
    private void updateProgress() {
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                long bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytesTotal = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                Log.d(TAG, "Download progress - Status: " + status + ", Downloaded: " + bytesDownloaded + ", Total: " + bytesTotal);

                if (bytesTotal > 0) {
                    int progress = (int) ((bytesDownloaded * 100L) / bytesTotal);
                    if (progressBar != null) progressBar.setProgress(progress);
                    if (progressText != null) progressText.setText(progress + "%");

                    double downloadedMB = bytesDownloaded / (1024.0 * 1024.0);
                    double totalMB = bytesTotal / (1024.0 * 1024.0);
                    String sizeText = String.format("%.1f", downloadedMB) + " MB / " + String.format("%.1f", totalMB) + " MB";
                    if (downloadStatus != null) downloadStatus.setText("Baixando... " + sizeText);
                }

                // Success or failure ends polling by setting isDownloadComplete; failure also
                // makes the progress dialog cancelable so the user can close it after an error,
                // since the install button stays hidden.
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (downloadStatus != null) downloadStatus.setText("Download concluído!");
                        if (progressBar != null) progressBar.setProgress(100);
                        if (progressText != null) progressText.setText("100%");
                        if (installButton != null) installButton.setVisibility(View.VISIBLE);
                        isDownloadComplete = true;
                        isDownloadInProgress = false;
                        Log.d(TAG, "Download completed successfully");
                        break;
                    case DownloadManager.STATUS_FAILED:
                        if (downloadStatus != null) downloadStatus.setText("Erro no download");
                        if (progressDialog != null) progressDialog.setCancelable(true);
                        isDownloadComplete = true;
                        isDownloadInProgress = false;
                        Log.e(TAG, "Download failed");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Log.d(TAG, "Download running");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        if (downloadStatus != null) downloadStatus.setText("Download pendente...");
                        Log.d(TAG, "Download pending");
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        if (downloadStatus != null) downloadStatus.setText("Download pausado - Tentando retomar...");
                        Log.w(TAG, "Download paused - attempting to resume");
                        int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        Log.d(TAG, "Pause reason: " + reason);
                        break;
                }
                } finally {
                    // Closed in finally so a failed column lookup still releases the cursor.
                    cursor.close();
                }
            } else {
                Log.w(TAG, "No download found with ID: " + downloadId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating progress: " + e.getMessage(), e);
            if (downloadStatus != null) downloadStatus.setText("Erro ao verificar progresso");
        }
    }

    private void registerDownloadReceiver() {
        // Re-queries the status of the matched download and passes failures to updateProgress for
        // the error text and cancelable dialog; on success it repeats the poller's success updates
        // and adds a toast.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id == downloadId) {
                        // O aviso também chega quando o download falha
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                        boolean failed = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
                        cursor.close();
                        if (failed) {
                            updateProgress();
                            return;
                        }
                        isDownloadComplete = true;
                        isDownloadInProgress = false;
                        
                        if (downloadStatus != null) downloadStatus.setText("Download concluído!");
                        if (progressBar != null) progressBar.setProgress(100);
                        if (progressText != null) progressText.setText("100%");
                        if (installButton != null) installButton.setVisibility(View.VISIBLE);

                        Toast.makeText(context, "Download concluído! Clique em 'Instalar' para atualizar.", Toast.LENGTH_LONG).show();
                        Log.d(TAG, "Download receiver: Download completed");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in download receiver: " + e.getMessage(), e);
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            
            // API 33+ uses the platform overload with RECEIVER_NOT_EXPORTED, older versions go
            // through ContextCompat; if registration throws it is only logged and the poller alone
            // detects completion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(context, downloadReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            Log.d(TAG, "Download receiver registered successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error registering download receiver: " + e.getMessage(), e);
        }
    }

    private void installApk() {
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                downloadedFileName);

        if (!apkFile.exists()) {
            Toast.makeText(context, "Erro: Arquivo APK não encontrado", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context,
                "com.cynedex.radiotupi.fileprovider",
                apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                requestInstallPermission();
                return;
            }
        }

        Log.d(TAG, "Instalando APK: " + apkFile.getAbsolutePath() + " (Tamanho: " + apkFile.length() + " bytes)");
        context.startActivity(intent);
        
        // Cleared once the installer launches so a later check can show the dialog again.
        isUpdateDialogShown = false;
        isDownloadInProgress = false;
    }

    /**
     * Ignores the exception thrown when the receiver was never registered or already removed, and
     * removes the stored runnable, since both loops otherwise reschedule themselves.
     */
    public void cleanup() {
        if (downloadReceiver != null) {
            try {
                context.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
            }
        }

        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }

        isUpdateDialogShown = false;
        isDownloadInProgress = false;
    }

    /**
     * Clears only the process-wide flags; persisted preferences stay untouched.
     */
    public static void resetUpdateState() {
        isUpdateDialogShown = false;
        hasShownUpdateToday = false;
        isDownloadInProgress = false;
    }

    public void resetUpdateReminders() {
        // Zeroing the last reminder date makes the elapsed time exceed any realistic interval, so
        // the next checkForUpdates passes the reminder gate.
        sharedPref.setLastUpdateReminderDate(0);
        sharedPref.clearUpdateCache();
        isUpdateDialogShown = false;
    }

    /**
     * Hours; shouldShowUpdateReminder multiplies by 3,600,000 to get milliseconds.
     */
    public void setReminderInterval(long hours) {
        sharedPref.setUpdateReminderInterval(hours);
    }

    /**
     * Reseta o estado e o cache de atualização
     */
    public void forceUpdateCheck() {
        // Only resets state; a later checkForUpdates call is still needed to show anything.
        resetCacheForNewVersion();
    }

    /**
     * On API 30+ storage counts only with all-files access; below that READ is required, plus
     * WRITE up to API 29. On API 26+ installing packages must also be allowed; each check that
     * doesn't apply stays true.
     */
    public boolean hasAllPermissions() {
        boolean hasStoragePermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasStoragePermission = Environment.isExternalStorageManager();
        } else {
            hasStoragePermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                hasStoragePermission = hasStoragePermission && ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        }

        boolean hasInstallPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
        }

        return hasStoragePermission && hasInstallPermission;
    }
}
