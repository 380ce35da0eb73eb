/*
 * Wraps one private SharedPreferences file that keeps the update check's memory between launches:
 * the last version checked (stored as text), the time of the last reminder and the hours between
 * reminders. Every write goes through apply, which queues the change asynchronously instead of
 * committing it before returning.
 */
package com.cynedex.radiotupi.database.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferências do aplicativo (SharedPreferences) usadas pelo gerenciador de atualizações.
 */
public class SharedPref {
    private static final String PREFS_NAME = "radio_tupi_prefs";
    private static final String LAST_CHECKED_VERSION = "last_checked_version";
    private static final String LAST_UPDATE_REMINDER_DATE = "last_update_reminder_date";
    private static final String UPDATE_REMINDER_INTERVAL = "update_reminder_interval";

    private final SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getLastCheckedVersion() {
        // Returns the empty default when nothing was stored or after clearUpdateCache removed the
        // key.
        return sharedPreferences.getString(LAST_CHECKED_VERSION, "");
    }

    public void setLastCheckedVersion(String version) {
        sharedPreferences.edit().putString(LAST_CHECKED_VERSION, version).apply();
    }

    public long getLastUpdateReminderDate() {
        // Zero is returned when no reminder time was stored; otherwise it is the millisecond value
        // given to the setter.
        return sharedPreferences.getLong(LAST_UPDATE_REMINDER_DATE, 0);
    }

    public void setLastUpdateReminderDate(long timeMillis) {
        sharedPreferences.edit().putLong(LAST_UPDATE_REMINDER_DATE, timeMillis).apply();
    }

    /** Intervalo entre lembretes de atualização, em horas (24 por padrão). */
    public long getUpdateReminderInterval() {
        return sharedPreferences.getLong(UPDATE_REMINDER_INTERVAL, 24);
    }

    public void setUpdateReminderInterval(long hours) {
        sharedPreferences.edit().putLong(UPDATE_REMINDER_INTERVAL, hours).apply();
    }

    /** Esquece o último lembrete e a última versão verificada. */
    public void clearUpdateCache() {
        // The reminder interval is left in place; the download tests call this together with
        // resetUpdateState so that a fresh launch in the same test shows the dialog again.
        sharedPreferences.edit().remove(LAST_UPDATE_REMINDER_DATE).remove(LAST_CHECKED_VERSION).apply();
    }
}
