/*
 * Drives the scheduled database backup from start to finish, and the backup list screen. The first
 * test sets the backup preferences and broadcasts boot completion. It then reads the alarm that
 * boot arms, starts the service named by that alarm's intent, and checks the gzip copy on external
 * storage and its upload. The second test writes a local backup, places a copy under the user's
 * server folder, and logs in through the backup screen's own login request before checking the two
 * listed rows. The static helpers take an AppTest so that other tests can reuse the launcher
 * login, the single local backup and the upload wait.
 */
package com.solmevik.BRForms;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevik.BRForms.db.DatabaseBackup;
import com.solmevik.BRForms.db.LocalDatabaseBackupService;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.widgets.BackupRestoreListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scheduled backup (boot, alarm, service, gzip copy, upload) and the backup list. */
public class BackupTest extends AppTest {
    @Test
    public void bootArmsAlarmWhoseServiceWritesAndUploadsGzipCopy() throws Exception {
        // Taken before the broadcast, so the alarm time must fall strictly after it.
        long now = System.currentTimeMillis();
        // A start time in the other half of the day from now (the afternoon when run in the
        // morning): a 12-hour clock slip would put the alarm on the wrong half.
        int startHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        // Start time is stored as an "hour:minute" string and the interval as a count of hours,
        // both in the preference file the app reads.
        context.getSharedPreferences("com.solmevik.PreferencesActivity", Context.MODE_PRIVATE).edit()
                .putString("Preference_Backup_Starttime", startHour + ":30")
                .putString("Preference_Backup_Interval", "24").commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so the alarm only exists after it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(startHour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // Because the start hour is about twelve hours away, the next trigger must land within one
        // day of now and never in the past.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 24 * 3600000L);
        // 24 hours gives 24 × 3,600,000 = 86,400,000 ms of repeat interval.
        assertEquals(24 * 3600000L, alarm.interval);
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalDatabaseBackupService.class.getName(), service.getComponent().getClassName());

        // A cloud token must be stored before the service runs so that its upload can
        // authenticate.
        logInFromLauncher(this);
        Robolectric.buildService(LocalDatabaseBackupService.class, service).create().startCommand(0, 1);
        File backup = localBackup();
        assertTrue(backup.getName().matches("briBackupDB_\\d{14}\\.gz"));
        // "briBackupDB_" is 12 characters, so characters 12 to 26 are the 14 stamp digits, read as
        // month, day, year, hour, minute and second.
        Date stamp = new SimpleDateFormat("MMddyyyyHHmmss").parse(backup.getName().substring(12, 26));
        // The day folder must name the same calendar day as the file's stamp, written year first.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(stamp), backup.getParentFile().getName());
        // Decompressed, the backup must equal the live database file byte for byte.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("bri.sqlite").toPath()), gunzip(backup));
        waitForUpload(this, backup);
    }

    @Test
    public void listShowsLocalAndCloudBackupsByTheDatesTheirNamesHold() throws Exception {
        // Truncated to whole seconds because the list shows seconds only; for example, 12,345 ms
        // becomes 12,000 ms, so a stamp from that same second still counts as not before it.
        long before = System.currentTimeMillis() / 1000 * 1000;
        assertTrue(DatabaseBackup.backupDB(context, true, true));
        long after = System.currentTimeMillis();
        // A second copy sits directly in the server's folder for this user, with a fixed moment in
        // its name, so it shows up as a cloud backup.
        File cloud = new File(dataDir, "backups/inspector/briBackupDB_01152024103000.gz");
        cloud.getParentFile().mkdirs();
        Files.copy(localBackup().toPath(), cloud.toPath());

        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // No cloud token yet: the login screen is started, and its result fetches the token.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        LoginActivity screen = logIn("inspector", "brforms1");
        waitFor(screen::isFinishing);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Both rows appear only after the token fetch and the cloud listing finish in the
        // background.
        waitFor(() -> ((ListView) activity.findViewById(R.id.listBackups)).getCount() == 2);

        ListView list = activity.findViewById(R.id.listBackups);
        BackupRestoreListAdapter adapter = (BackupRestoreListAdapter) list.getAdapter();
        SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Row 0 must be the local backup, and its shown time must fall in the window around the
        // backupDB call.
        long local = shown.parse(row(list, 0)).getTime();
        assertEquals("Local", adapter.restoreFileList.get(0).type);
        assertTrue(local >= before && local <= after);
        assertEquals("Cloud", adapter.restoreFileList.get(1).type);
        // The cloud row's time comes from the digits in its file name, not from the file's own
        // dates.
        assertEquals("2024-01-15 10:30:00", row(list, 1));
    }

    private static String row(ListView list, int position) {
        // A fresh row view is built with no view to reuse, so the text comes straight from the
        // adapter's data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textLastUpdated)).getText().toString();
    }

    /**
     * Logs in from the launcher's menu; the login result fetches the cloud token, as the app does.
     */
    static BRFormListActivity logInFromLauncher(AppTest test) throws Exception {
        BRFormListActivity launcher = Robolectric.buildActivity(BRFormListActivity.class).setup().get();
        shadowOf(launcher).clickMenuItem(R.id.action_login);
        Intent started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        LoginActivity login = test.logIn("inspector", "brforms1");
        waitFor(login::isFinishing);
        shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // Login is complete only once the background token fetch has stored a token for the user.
        waitFor(() -> CommonDBUtils.getTokenfromDB(launcher, "inspector") != null);
        return launcher;
    }

    /** The one gzip backup under SolmeVikBackup/BRForms/<day>/. */
    static File localBackup() {
        // listFiles returns null if the folder is missing, which fails here before the count
        // check.
        File[] days = new File(Environment.getExternalStorageDirectory(), "SolmeVikBackup/BRForms").listFiles();
        // Exactly one day folder and one .gz file are expected, so any earlier backup left behind
        // fails the test.
        assertEquals(1, days.length);
        File[] files = days[0].listFiles((dir, name) -> name.endsWith(".gz"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Waits until the cloud stand-in holds the whole backup file under the user's folder. */
    static void waitForUpload(AppTest test, File backup) throws Exception {
        File cloud = new File(test.dataDir, "backups/inspector/" + backup.getName());
        byte[] gz = Files.readAllBytes(backup.toPath());
        // Comparing every byte, not only checking that the file exists, keeps a partly written
        // upload from passing.
        waitFor(() -> cloud.isFile() && Arrays.equals(gz, Files.readAllBytes(cloud.toPath())));
    }

    private static byte[] gunzip(File file) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the whole decompressed stream into memory and closes the file when the try
            // block ends.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
