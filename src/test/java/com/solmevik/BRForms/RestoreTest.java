/*
 * Seeds a database with one form and one inspection, backs it up both locally and to the cloud,
 * deletes the inspection, and restores it through the backup list and preview screens. The list's
 * order of its two entries is not fixed, so the helper finds the row whose type matches before
 * clicking. Background work is waited on by queuing a marker task on AsyncTask's serial executor;
 * the restore itself is confirmed through an alert dialog and finished by idling the main looper.
 * Two further cases open the preview screen directly with a broken local file and with a refused
 * cloud token.
 */
package com.solmevik.BRForms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.DatabaseBackup;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.InspectionMainRecords;
import com.solmevik.BRForms.util.RestoreFile;
import com.solmevik.BRForms.widgets.BackupRestoreListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A backup picked from the list is previewed and restored over the database. */
public class RestoreTest extends AppTest {
    /**
     * Both entry tests run the same helper, differing only in which backup type is picked from the
     * list.
     */
    @Test
    public void cloudBackupDownloadedPreviewedAndRestoredOverTheDatabase() throws Exception {
        restoreFromList("Cloud");
    }

    @Test
    public void localBackupUnzippedPreviewedAndRestoredOverTheDatabase() throws Exception {
        restoreFromList("Local");
    }

    /**
     * Backs up (locally and to the cloud) a database holding one inspection, deletes that
     * inspection, then picks the backup of the given type from the list, checks its preview and
     * confirms the restore: the inspection is back.
     */
    private void restoreFromList(String type) throws Exception {
        // Seeds the form row first, since the preview and restore look inspections up by their
        // form.
        BRFormsDBHelper db = BRFormsDBHelper.createInstance(context);
        FormListEntry form = new FormListEntry();
        form.formID = "1";
        form.version = "1";
        form.title = "Fire Alarm";
        form.updateddate = new Date();
        db.getObjectDao(FormListEntry.class).create(form);
        InspectionMainRecords inspection = new InspectionMainRecords();
        inspection.FormID = 1;
        inspection.Version = 1;
        inspection.Title = "Main St";
        inspection.InspectionIdentifier = "A-1";
        db.getObjectDao(InspectionMainRecords.class).create(inspection);
        // The cloud upload needs a logged-in user, so the launcher login happens before the backup
        // is made.
        BackupTest.logInFromLauncher(this);
        assertTrue(DatabaseBackup.backupDB(context, true, false));
        BackupTest.waitForUpload(this, BackupTest.localBackup());
        // Deleting the only inspection means the row seen after the restore can only have come
        // from the backup.
        db.getObjectDao(InspectionMainRecords.class).deleteById(inspection.InspectionNumberID);

        BackupActivity backups = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // One local and one cloud entry are expected; the list fills in the background.
        waitFor(() -> ((ListView) backups.findViewById(R.id.listBackups)).getCount() == 2);
        ListView list = backups.findViewById(R.id.listBackups);
        List<RestoreFile> files = ((BackupRestoreListAdapter) list.getAdapter()).restoreFileList;
        // The entry type decides which of the two rows to click.
        shadowOf(list).performItemClick(type.equals(files.get(0).type) ? 0 : 1);
        Intent picked = shadowOf(backups).getNextStartedActivity();
        assertEquals(type, picked.getStringExtra("backupType"));
        ActivityController<BackupRestoreActivity> shown = Robolectric.buildActivity(BackupRestoreActivity.class, picked).setup();
        waitFor(() -> shown.get().findViewById(R.id.listBackupRestoreBuildings) != null);
        // Recreating the activity after the preview has loaded stands in for turning the device;
        // the preview must come back exactly once.
        shown.recreate(); // the device is turned
        AtomicBoolean settled = new AtomicBoolean();
        // Serial executor tasks run in order, so this marker running means any load queued by the
        // recreation has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> settled.set(true));
        waitFor(settled::get);
        BackupRestoreActivity restore = shown.get();
        // Exactly one view in the container shows that recreating did not stack a second copy on
        // top of the first.
        assertEquals(1, ((ViewGroup) restore.findViewById(R.id.container)).getChildCount());
        ListView preview = restore.findViewById(R.id.listBackupRestoreBuildings);
        assertEquals(1, preview.getCount());
        // Each preview row reads title followed by identifier in brackets, taken from the
        // backed-up inspection.
        assertEquals("Main St [A-1]", ((Map<?, ?>) preview.getAdapter().getItem(0)).get("text1"));

        restore.findViewById(R.id.buttonRestore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore completes on the main looper after the dialog's positive button, so the
        // queue is drained before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<InspectionMainRecords> rows = db.getFormList(InspectionMainRecords.class);
        assertEquals(1, rows.size());
        assertEquals("Main St", rows.get(0).Title);
    }

    @Test
    public void truncatedLocalBackupLeavesNoUnzippedFile() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "SolmeVikBackup/BRForms");
        folder.mkdirs();
        File gz = new File(folder, "briBackupDB_01152024103000.gz");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            // Gzips the live database file in memory, so the backup is a real database apart from
            // its cut end.
            out.write(Files.readAllBytes(new File(BRFormsDBHelper.createInstance(context).getDatabasePath()).toPath()));
        }
        // The copy lacks its last bytes, so the unzip fails at its end.
        Files.write(gz.toPath(), Arrays.copyOf(zipped.toByteArray(), zipped.size() - 8));
        Intent intent = new Intent(context, BackupRestoreActivity.class).putExtra("fileName", gz.getName())
                .putExtra("filePath", gz.getPath()).putExtra("backupType", "Local").putExtra("backupTimeStamp", "01152024103000");
        Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup();
        // After the failed unzip, no partly written .sqlite file may be left beside the .gz.
        assertFalse(new File(folder, "briBackupDB_01152024103000.sqlite").exists());
    }

    @Test
    public void failedCloudDownloadShowsErrorWithoutRestore() throws Exception {
        // The extras the list gives a cloud entry, with a token the server refuses.
        Intent intent = new Intent(context, BackupRestoreActivity.class)
                .putExtra("fileName", "briBackupDB_01152024103000.gz").putExtra("folderDate", "20240115")
                .putExtra("filePath", "briBackupDB_01152024103000.gz")
                .putExtra("userToken", "expired").putExtra("userName", "inspector")
                .putExtra("backupType", "Cloud").putExtra("backupTimeStamp", "01152024103000");
        BackupRestoreActivity restore = Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup().get();
        // The error view appears only once the download has failed, so the test polls for it.
        waitFor(() -> restore.findViewById(R.id.tvError) != null);
        assertEquals(View.VISIBLE, restore.findViewById(R.id.tvError).getVisibility());
        // With the error shown, the restore buttons are hidden, so a failed download cannot be
        // restored.
        assertEquals(View.GONE, restore.findViewById(R.id.llBackupButtons).getVisibility());
    }
}
