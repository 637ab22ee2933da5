/*
 * Downloads one cloud backup file on a background thread, saves it in the app's cache directory,
 * and reports the outcome to the BackupRestoreActivity passed in as the context. doInBackground
 * takes the URL and file name and unwraps gzip when the name contains "gz". It copies the stream
 * to a cache file whose name has "gz" replaced by "sqlite", then returns "success" or "failed".
 * onPostExecute rebuilds the same path from the saved fileName and hands it to setCloudFilePath,
 * or calls cloudFetchFailed.
 */
package com.solmevik.BRForms.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solmevik.BRForms.BackupRestoreActivity;
import com.solmevik.BRForms.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Implementation of AsyncTask designed to download a cloud backup file
 * into the cache directory.
 */

public class FetchCloudBackupFileAsyncTask extends AsyncTask<String, Void, String> {

    private final static String TAG = "FetchCloudBackupFile";
    private Context context;
    private String url;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the main
     * thread.
     */
    private String fileName;

    public FetchCloudBackupFileAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {

        InputStream inputStream = null;

        try {
            // Both the URL and the file name are needed; with fewer than two params the task fails
            // without any network access.
            if(params != null && params.length > 1) {
                url = params[0];
                Log.v(TAG, url);
                fileName = params[1];

                // A name containing "gz" anywhere is treated as gzip and decompressed while
                // copying.
                if(fileName.contains("gz")) {
                    inputStream = new GZIPInputStream(CommonUtils.downloadUrl(url));
                } else {
                    inputStream = CommonUtils.downloadUrl(url);
                }
            } else {
                return "failed";
            }

            if (inputStream == null) {
                return "failed";
            }

            // String.replace changes every "gz" in the name; for example, "site_T.gz" is stored as
            // "site_T.sqlite".
            File outputFile = new File(context.getCacheDir(), fileName.replace("gz", "sqlite"));
            OutputStream outputStream = new FileOutputStream(outputFile);

            try {
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] bytes = new byte[1024];
                int read;
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return "failed";
            } finally {
                // Both streams are closed whether or not the copy succeeded, and a failure while
                // closing is only printed.
                try {
                    outputStream.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "failed";
        }
        return "success";
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals("success")) {
            Log.d("FetchCloudFile", "onPostExecute - download succeeded " + fileName);
            // The context must be a BackupRestoreActivity, and the path rebuilt here must match
            // the file written in doInBackground.
            try {
                ((BackupRestoreActivity) context).setCloudFilePath(context.getCacheDir() + "/" + fileName.replace("gz", "sqlite"));
            }catch(IllegalStateException ise){
                ise.printStackTrace();
            }
        } else {
            Log.d("FetchCloudFile", "onPostExecute - failed to download activity_backup " + fileName);
            try {
                ((BackupRestoreActivity) context).cloudFetchFailed();
            } catch(IllegalStateException ise){
                ise.printStackTrace();
            }
        }

    }
}
