/*
 * Writes a gzip-compressed copy of the main database to external storage and, depending on a flag,
 * hands it to an upload task. backupDB prefers an external SD card and falls back to the primary
 * card. It refuses to run when storage is not writable or less than 10% is free, and it places the
 * file in a per-day folder named by getBackupFolder. A backup that already exists under the chosen
 * name is reused rather than rewritten, unless overwrite finds a free numbered name.
 */
package com.solmevik.BRForms.db;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.api.UploadBackupAsyncTask;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.ExternalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class DatabaseBackup {
    private static final String DATABASES_PATH = "/com.solmevik.BRForms/databases";
    private static final String TAG = "DatabaseBackup";

    /**
     * The folder name is the four-digit year, then month and day padded to two digits; MONTH is
     * zero-based, hence the +1.
     */
    protected static String getBackupFolder(Calendar cal) {
        return String.format("%d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static boolean backupDB(Context context, boolean overwrite, boolean isCloudBackup) {
        FileInputStream src = null;
        GZIPOutputStream dst = null;
        try {
            File home = Environment.getDataDirectory();
            if (!isExternalStorageWritable()) {
                return false;
            }
            Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
            File sdCard = externalLocations.get(ExternalStorage.SD_CARD);
            File externalSdCard = externalLocations.get(ExternalStorage.EXTERNAL_SD_CARD);
            if (externalSdCard != null) {
                long availableMemory = externalSdCard.getUsableSpace();
            }
            // If neither location is known, storage is null and the next call throws, which ends
            // in the outer catch with a toast and false.
            File storage = externalSdCard != null ? externalSdCard : sdCard;
            // Held as doubles so the ratio below is not truncated by long division; for example, 3
            // GB free of 32 GB gives 0.094, which skips the backup.
            double freeSpace = storage.getFreeSpace();
            double totalSpace = storage.getTotalSpace();
            // Skip the backup when less than 10% of the storage is free
            if (freeSpace / totalSpace < 0.1d) {
                return false;
            }
            // createInstance also copies the live database into place if it is absent, so its path
            // is available even before first use.
            String DB_PATH = BRFormsDBHelper.createInstance(context).getDatabasePath();
            String backupFolder = getBackupFolder(Calendar.getInstance());
            new File(storage, String.format("SolmeVikBackup/BRForms/%s/", backupFolder)).mkdirs();
            String backupDate = CommonUtils.formatBackupFileDate(context, CommonUtils.getUTCTimeStamp());
            String backupDSFileName = GenericDBHelper.createBackupDatabaseName("bri", backupDate);
            String BACKUP_FILE = String.format("SolmeVikBackup/BRForms/%s/%s", backupFolder, backupDSFileName);
            File currentDB = new File(DB_PATH);
            // The backup keeps the generated name, but with a .gz extension in place of .sqlite.
            File backupDB = new File(storage, BACKUP_FILE.replace(".sqlite", ".gz"));
            // With overwrite set and today's file present, names _0 to _9 are tried in turn and
            // the first free one is used; if all ten exist, backupDB is left on _9, which exists,
            // so the next check skips writing.
            if (overwrite && backupDB.exists() && currentDB.exists()) {
                int fileNumber = 0;
                while (true) {
                    if (fileNumber < 10) {
                        String BACKUP_FILE2 = String.format("SolmeVikBackup/BRForms/%s/%s", backupFolder, String.format("briBackupDB_%s_%d.gz", backupDate, fileNumber));
                        backupDB = new File(storage, BACKUP_FILE2);
                        if (!backupDB.exists()) {
                            break;
                        }
                        fileNumber++;
                    } else {
                        break;
                    }
                }
            }
            // An existing target is not rewritten; the method only starts the upload when
            // isCloudBackup is false, and reports success.
            if (currentDB.exists() && backupDB.exists()) {
                if (!isCloudBackup) {
                    doCloudBackup(context, backupDSFileName.replace("sqlite", "gz"), backupDB, SSConstants.APP_BRI);
                }
                return true;
            }
            src = new FileInputStream(currentDB);
            // Raw database bytes are streamed through gzip in 1 KB chunks; closing dst writes the
            // gzip trailer.
            dst = new GZIPOutputStream(new FileOutputStream(backupDB));
            try {
                try {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int length = src.read(buffer);
                        if (length == -1) {
                            break;
                        }
                        dst.write(buffer, 0, length);
                    }
                    dst.flush();
                } finally {
                    dst.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partial archive is removed, so a later run does not take it for a finished
                // backup at the existence check above.
                backupDB.delete();
                return false;
            }
            // The upload starts only when isCloudBackup is false, and only after the file is
            // complete.
            if (!isCloudBackup) {
                doCloudBackup(context, backupDSFileName.replace("sqlite", "gz"), backupDB, SSConstants.APP_BRI);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            CommonUtils.makeLongToast(context, e.toString());
            return false;
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    Log.e("backupDatabase (src): ", CommonUtils.getStackTraceString(e));
                }
            }
            // dst may already be closed by the inner finally; closing a GZIPOutputStream a second
            // time does nothing.
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException e) {
                    Log.e("backupDatabase (dst): ", CommonUtils.getStackTraceString(e));
                }
            }
        }
    }

    private static void doCloudBackup(Context context, String databaseFileName, File backupDB, String dbName) {
        // The task receives the upload URL, the .gz file name, the local path and the app key, in
        // that order.
        new UploadBackupAsyncTask(context).execute(new String[]{SSConstants.CLOUD_BASE_URL + SSConstants.CLOUD_BACKUP_URL, databaseFileName, backupDB.getPath(), dbName});
    }

    public static boolean isExternalStorageWritable() {
        // Read-only media counts as readable but not writable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
