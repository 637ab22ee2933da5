/*
 * Fetches the list of cloud backups on a background thread and hands it to the BackupActivity.
 * doInBackground downloads the text at params[0], joins its lines, and expects a reply of the form
 * "filelist:name1,name2". Each name becomes a RestoreFile tagged with backupType and the time
 * parsed from the name. onPostExecute passes the collected restoreFiles to
 * refreshBackupListWithCloudBackups only when the result is "success"; any other result is just
 * logged.
 */
package com.solmevik.BRForms.api;

import android.os.AsyncTask;
import android.util.Log;

import com.solmevik.BRForms.BackupActivity;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.RestoreFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation of AsyncTask designed to fetch the list of cloud backups
 * and pass it to the backup activity.
 */

public class FetchCloudBackupListAsyncTask extends AsyncTask<String, Void, String> {
    private BackupActivity backupActivity;
    private String backupType;
    /**
     * Filled in doInBackground and read in onPostExecute; it is public, so callers can also read
     * it once the task finishes.
     */
    public List<RestoreFile> restoreFiles = new ArrayList<>();

    public FetchCloudBackupListAsyncTask(BackupActivity backupActivity, String backupType) {
        this.backupActivity = backupActivity;
        this.backupType = backupType;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream inputStream = null;
        // Only the first param is used, and it must be present.
        String url = params[0];

        try {
            inputStream = CommonUtils.downloadUrl(url);
        } catch (IOException e) {
            e.printStackTrace();
            return "failed";
        }

        Log.d("FetchCloudBackupList", String.format("onPostExecute - %s", url));

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        // Lines are appended without separators, so a multi-line reply is joined into one string
        // before parsing.
        StringBuilder stringBuilder = new StringBuilder();

        String line;
        while (true) {
            try {
                if (!((line = bufferedReader.readLine()) != null)) {
                    bufferedReader.close();
                    break;
                }
                stringBuilder.append(line);

            } catch (IOException e) {
                e.printStackTrace();
                return "failed";
            }
        }

        String resultString = stringBuilder.toString();

        // Everything after the first colon is the comma-separated list; for example,
        // "filelist:a_T1.gz,b_T2.sqlite" gives the names a_T1.gz and b_T2.sqlite. A reply without
        // "filelist:" returns "no backups found", which onPostExecute logs as a failure.
        if(resultString.contains("filelist:")) {
            String fileListStr = resultString.substring(resultString.indexOf(":")+1);
            for(String restoreFileName : fileListStr.split(",")) {
                RestoreFile nextRestoreFile = createCloudRestoreFile(restoreFileName);
                // Names whose timestamp does not parse come back null and are skipped.
                if(nextRestoreFile != null)
                    restoreFiles.add(nextRestoreFile);
            }
        } else {
            return "no backups found";
        }

        return "success";
    }

    private RestoreFile createCloudRestoreFile(String fileName) {
        // The timestamp is the text between the first underscore and the .gz or .sqlite suffix. It
        // is read as month, day, four-digit year, hour, minute and second, with no separators.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
        String dateStr;
        if(fileName.contains("gz")) {
            dateStr = fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".gz"));
        } else {
            dateStr = fileName.substring(fileName.indexOf("_") + 1, fileName.indexOf(".sqlite"));
        }
        Date date;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return new RestoreFile(backupType, date, fileName);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals("success")) {
            // Errors from the refresh are logged, not thrown out of the main-thread callback.
            if(backupActivity!=null) {
                try{
                    backupActivity.refreshBackupListWithCloudBackups(restoreFiles);
                } catch(Exception e) {
                    Log.e("FetchCloudBackupList", "Failed to refresh", e);
                }
            }
        } else {
            Log.d("FetchCloudBackupList", "onPostExecute - failed to get cloud list");
        }
    }
}
