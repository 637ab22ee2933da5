/*
 * Android service that runs a database backup through DatabaseBackup.backupDB on each start
 * command and then stops itself. If the backup reports failure, it asks BRBackupAlarmResetReceiver
 * to schedule another attempt one minute later. Retries therefore come from that alarm, not from
 * the system restarting the service. It also offers string get and set helpers over the default
 * shared preferences.
 */
package com.solmevik.BRForms.db;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Date;

public class LocalDatabaseBackupService extends Service {
    private static String TAG = "BackupService";

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Returning null means clients cannot bind, so the service only runs through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("onStartCommand", "event received in service: " + new Date().toString());

        if (DatabaseBackup.backupDB(this, true, false)) {
            Log.v(TAG, "backing up databases succeeded...");
        } else {
            Log.v(TAG, "backing up databases failed...");
            BRBackupAlarmResetReceiver receiver = new BRBackupAlarmResetReceiver();
            Log.v(TAG, "resetting alarm for activity_backup in 1 minute");
            receiver.SetAlarmDelay(this, 1); // 1 minute retry
        }

        Log.v(TAG, "Service done...");
        // Passing startId stops the service only if no newer start request has arrived meanwhile.
        stopSelf(startId);
        // START_NOT_STICKY means the system will not restart a killed service, so any retry comes
        // only from the alarm.
        return START_NOT_STICKY;
    }

    public String getBRSharedPreference(String key, String defaultvalue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        return settings.getString(key, defaultvalue);
    }

    public boolean setBRSharedPreference(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, but this method returns true whatever commit reports.
        editor.commit();
        return true;
    }
}
