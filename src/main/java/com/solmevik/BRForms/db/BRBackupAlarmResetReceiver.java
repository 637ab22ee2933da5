/*
 * Schedules, reschedules and cancels the alarm that starts LocalDatabaseBackupService, and
 * restores it after the device boots. Every scheduling path ends in one of two private helpers.
 * Both helpers build the same PendingIntent from the same request code and service intent, so a
 * newer schedule replaces the older one in AlarmManager, and CancelAlarm can find whichever one is
 * active. The string overload reads a start time in "H:M" form and an interval in hours. It moves
 * the start past now, then hands off to the integer overload, which converts the hours to
 * milliseconds.
 */
package com.solmevik.BRForms.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.solmevik.BRForms.SSConstants;

import java.util.Calendar;

public class BRBackupAlarmResetReceiver extends BroadcastReceiver {
    /**
     * Hours between backups, read as a preference string and parsed with Integer.parseInt in the
     * string SetAlarm overload.
     */
    public static final String DEFAULT_BACKUP_INTERVAL = "24";
    /**
     * Start time as hour and minute separated by a colon; "2:0" parses to 02:00.
     */
    public static final String DEFAULT_BACKUP_STARTTIME = "2:0";

    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the alarm is rescheduled; any other
        // action only acquires and releases it.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        // Alarms set through AlarmManager do not survive a reboot, so the saved start time and
        // interval are applied again here, falling back to the defaults when no preference is
        // stored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences sp = context.getSharedPreferences("com.solmevik.PreferencesActivity", Context.MODE_PRIVATE);
            SetAlarm(context, sp.getString(SSConstants.PREF_BACKUP_STARTTIME, DEFAULT_BACKUP_STARTTIME), sp.getString(SSConstants.PREF_BACKUP_INTERVAL, DEFAULT_BACKUP_INTERVAL));
        }
        wl.release();
    }

    /**
     * Because the request code and intent are the same as in every other call, the PendingIntent
     * matches any earlier one, and AlarmManager replaces the alarm rather than adding a second
     * one.
     */
    private void SetAlarm(Context context, long startTimeInMillis, long intervalMillis) {
        Intent backup_intent = new Intent(context, LocalDatabaseBackupService.class);
        PendingIntent pi = PendingIntent.getService(context, SSConstants.REQUEST_CODE_BRBACKUP_SERVICE, backup_intent, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, startTimeInMillis, intervalMillis, pi);
    }

    /**
     * One-shot variant; it shares the PendingIntent with the repeating alarm, so setting it
     * replaces the repeating schedule.
     */
    private void SetAlarmSingle(Context context, long startTimeInMillis) {
        Intent backup_intent = new Intent(context, LocalDatabaseBackupService.class);
        PendingIntent pi = PendingIntent.getService(context, SSConstants.REQUEST_CODE_BRBACKUP_SERVICE, backup_intent, 0);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, startTimeInMillis, pi);
    }

    /**
     * Chosen when the last argument is a long; an int argument selects the hours overload below
     * instead.
     */
    public void SetAlarm(Context context, int yearStart, int monthStart, int day, int hour, int minute, long intervalMillis) {
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based and HOUR is 12-hour, with AM/PM kept from now; seconds and millis
        // stay at their current values.
        calendar.set(Calendar.YEAR, yearStart);
        calendar.set(Calendar.MONTH, monthStart);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR, hour);
        calendar.set(Calendar.MINUTE, minute);
        SetAlarm(context, calendar.getTimeInMillis(), intervalMillis);
        Log.i("SetAlarm", String.format("Alarm set: intervalMillis %d", intervalMillis));
    }

    /**
     * Unlike the long overload, this uses the 24-hour field and zeroes seconds, so the start lands
     * on the exact minute; intervalHours 24 gives 3600000 * 24 = 86,400,000 ms between backups.
     */
    public void SetAlarm(Context context, int yearStart, int monthStart, int day, int hour, int minute, int intervalHours) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, yearStart);
        calendar.set(Calendar.MONTH, monthStart);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        SetAlarm(context, calendar.getTimeInMillis(), 3600000 * intervalHours);
        Log.i("SetAlarm2", String.format("Alarm set: intervalHours %d", intervalHours));
    }

    public boolean SetAlarmDelay(Context context, int delayInMinutes) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient, so minutes past 59 roll into the hour: at 10:55 a delay of 10 sets
        // minute 65, which becomes 11:05.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + delayInMinutes);
        SetAlarmSingle(context, calendar.getTimeInMillis());
        Log.i("SetAlarm3", String.format("Alarm set next occurence: %s:%s.", calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE)));
        return true;
    }

    public boolean SetAlarm(Context context, String startHourMin, String interval) {
        Calendar nowCal = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        // startHourMin must contain a colon with integers on both sides; otherwise split or
        // parseInt throws and nothing is scheduled.
        String hourString = startHourMin.split(":")[0];
        String minuteStr = startHourMin.split(":")[1];
        int hour = Integer.parseInt(hourString);
        int min = Integer.parseInt(minuteStr);
        // Year, month and day stay at today, so the first candidate is today's start time; seconds
        // keep their current value until the hours overload zeroes them.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        // Step forward by the interval until the start time lies in the future
        while (nowCal.getTimeInMillis() > calendar.getTimeInMillis()) {
            // Hours beyond 23 roll over through the lenient Calendar: at 10:00 with start "2:0"
            // and interval 24, the candidate 02:00 today becomes hour 26, which is 02:00 tomorrow,
            // and the loop stops.
            hour += Integer.parseInt(interval);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        }
        int intervalHours = Integer.parseInt(interval);
        // The int interval selects the hours overload, which rebuilds the same moment from these
        // fields and converts the interval to milliseconds.
        SetAlarm(context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), intervalHours);
        Log.i("SetAlarm4", String.format("Alarm set next occurence: %s:%s.", calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE)));
        return true;
    }

    public boolean CancelAlarm(Context context) {
        Intent backup_intent = new Intent(context, LocalDatabaseBackupService.class);
        // FLAG_NO_CREATE returns null instead of creating one, so false means no backup alarm was
        // scheduled.
        PendingIntent pi = PendingIntent.getService(context, SSConstants.REQUEST_CODE_BRBACKUP_SERVICE, backup_intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            Log.i("CancelAlarm", "Alarm cancelled.");
            return true;
        }
        return false;
    }
}
