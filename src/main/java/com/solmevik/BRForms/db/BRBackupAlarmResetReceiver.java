package com.solmevik.BRForms.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

/**
 * On boot, reschedules the repeating backup alarm from the saved preferences, since AlarmManager
 * alarms do not survive a reboot.
 */
public class BRBackupAlarmResetReceiver extends BroadcastReceiver {
    /**
     * Interval in hours, stored as a decimal string.
     */
    public static final String DEFAULT_BACKUP_INTERVAL = "24";
    /**
     * Start time as "hour:minute" in 24-hour form, with no zero padding needed.
     */
    public static final String DEFAULT_BACKUP_STARTTIME = "2:0";

    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        // Keeps the CPU awake while the alarm is scheduled; released below.
        wl.acquire();
        // Only the boot broadcast reschedules; any other action just takes and drops the wake
        // lock.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences sp = context.getSharedPreferences("com.solmevik.PreferencesActivity", Context.MODE_PRIVATE);
            SetAlarm(context, sp.getString("Preference_Backup_Starttime", DEFAULT_BACKUP_STARTTIME), sp.getString("Preference_Backup_Interval", DEFAULT_BACKUP_INTERVAL));
        }
        wl.release();
    }

    private void SetAlarm(Context context, long startTimeInMillis, long intervalMillis) {
        Intent backup_intent = new Intent(context, LocalDatabaseBackupService.class);
        // Every method here uses request code 6 and the same service intent, so a new schedule
        // replaces the previous alarm and CancelAlarm finds it.
        PendingIntent pi = PendingIntent.getService(context, 6, backup_intent, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, startTimeInMillis, intervalMillis, pi);
    }

    private void SetAlarmSingle(Context context, long startTimeInMillis) {
        Intent backup_intent = new Intent(context, LocalDatabaseBackupService.class);
        PendingIntent pi = PendingIntent.getService(context, 6, backup_intent, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, startTimeInMillis, pi);
    }

    public void SetAlarm(Context context, int yearStart, int monthStart, int day, int hour, int minute, long intervalMillis) {
        Calendar calendar = Calendar.getInstance();
        // Fields: 1 YEAR, 2 MONTH (zero-based), 5 DAY_OF_MONTH, 10 HOUR (12-hour, AM/PM kept from
        // now), 12 MINUTE; seconds and millis stay at their current values.
        calendar.set(1, yearStart);
        calendar.set(2, monthStart);
        calendar.set(5, day);
        calendar.set(10, hour);
        calendar.set(12, minute);
        SetAlarm(context, calendar.getTimeInMillis(), intervalMillis);
        Log.i("SetAlarm", String.format("Alarm set: intervalMillis %d", new Object[]{Long.valueOf(intervalMillis)}));
    }

    public void SetAlarm(Context context, int yearStart, int monthStart, int day, int hour, int minute, int intervalHours) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1, yearStart);
        calendar.set(2, monthStart);
        calendar.set(5, day);
        calendar.set(11, hour);
        calendar.set(12, minute);
        // Seconds are zeroed here, but milliseconds keep their current value.
        calendar.set(13, 0);
        // Int arithmetic: 24 hours gives 86,400,000 ms, and only intervals up to 596 hours fit in
        // an int.
        SetAlarm(context, calendar.getTimeInMillis(), 3600000 * intervalHours);
        Log.i("SetAlarm2", String.format("Alarm set: intervalHours %d", new Object[]{Integer.valueOf(intervalHours)}));
    }

    public boolean SetAlarmDelay(Context context, int delayInMinutes) {
        Calendar calendar = Calendar.getInstance();
        // The lenient calendar carries overflow, so minute 50 plus 20 becomes minute 10 of the
        // next hour.
        calendar.set(12, calendar.get(12) + delayInMinutes);
        SetAlarmSingle(context, calendar.getTimeInMillis());
        Log.i("SetAlarm3", String.format("Alarm set next occurence: %s:%s.", new Object[]{Integer.valueOf(calendar.get(10)), Integer.valueOf(calendar.get(12))}));
        return true;
    }

    /**
     * startHourMin must contain a colon and both parts must be integers, otherwise split or
     * parseInt throws. The interval must be positive.
     */
    public boolean SetAlarm(Context context, String startHourMin, String interval) {
        Calendar nowCal = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        String hourString = startHourMin.split(":")[0];
        String minuteStr = startHourMin.split(":")[1];
        int hour = Integer.parseInt(hourString);
        int min = Integer.parseInt(minuteStr);
        calendar.set(11, hour);
        calendar.set(12, min);
        // Step forward by the interval until the start time lies in the future
        while (nowCal.getTimeInMillis() > calendar.getTimeInMillis()) {
            // Hours past 23 roll into later days. From 15:30 with start 2:0 and interval 24, hour
            // becomes 26, which is 02:00 tomorrow; with interval 6 it stops at 20:00 today.
            hour += Integer.parseInt(interval);
            calendar.set(11, hour);
        }
        int intervalHours = Integer.parseInt(interval);
        SetAlarm(context, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(11), calendar.get(12), intervalHours);
        Log.i("SetAlarm4", String.format("Alarm set next occurence: %s:%s.", new Object[]{Integer.valueOf(calendar.get(10)), Integer.valueOf(calendar.get(12))}));
        return true;
    }

    public boolean CancelAlarm(Context context) {
        Intent backup_intent = new Intent(context, LocalDatabaseBackupService.class);
        // 536870912 is PendingIntent.FLAG_NO_CREATE, which returns null instead of creating one,
        // so false means no backup alarm was scheduled.
        PendingIntent pi = PendingIntent.getService(context, 6, backup_intent, 536870912);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            Log.i("CancelAlarm", "Alarm cancelled.");
            return true;
        }
        return false;
    }
}
