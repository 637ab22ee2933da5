/*
 * Downloads an update file into the Download folder of external storage while showing a horizontal
 * percentage dialog. It then tells the calling activity to install it, or that the download
 * failed. doInBackground first fetches the expected file size from a separate URL, then streams
 * the file in 1024-byte chunks. The cancel listener sets isCancelled and deletes the partial file,
 * and the copy loop checks the flag after each chunk. Results are the strings "success",
 * "canceled" and "failed". Only BRConnectActivity and BRFormListActivity contexts receive the
 * outcome.
 */
package com.solmevik.BRForms.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.solmevik.BRForms.BRConnectActivity;
import com.solmevik.BRForms.BRFormListActivity;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.ExternalStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class FetchUpdateFileAsyncTask extends AsyncTask<String, Void, String> {

    private ProgressDialog pd;
    private Context context;
    private String url;
    private String filePath;
    private String fileName;
    /**
     * Written by the dialog's cancel listener on the UI thread and read by the copy loop on the
     * background thread.
     */
    private boolean isCancelled = false;
    /**
     * Total byte count reported by the size URL. It stays 0 if that reply is empty.
     */
    private int fileSize;

    public FetchUpdateFileAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        pd = new ProgressDialog(context);
        pd.setTitle(context.getResources().getText(R.string.downloading).toString());
        String message = context.getResources().getText(R.string.downloading_update_file).toString();
        pd.setMessage(message);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setProgress(0);
        pd.setMax(100);
        pd.setIndeterminate(false);
        pd.setCancelable(true);
        // The back key or a touch outside the dialog triggers this. It flags the loop to stop and
        // removes the partly written file through the same Download-directory check used when
        // creating it.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelled = true;
                File path = ExternalStorage.getExternalStorageDirectory();
                try {
                    File newFile = resolveInDownloadDirectory(path, fileName);
                    if (newFile != null && newFile.exists())
                        newFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }                }
        });
        pd.show();
        fileSize = 0;

    }

    /**
     * Downloads the update file into the Download directory in background.
     *
     * @param params url returning the file size, url of the file, file name
     * @return String success, canceled or failed
     **/

    @Override
    protected String doInBackground(String... params) {
        InputStream is;
        // Exactly three leading values are used: size URL, file URL, file name. Fewer than three
        // gives "failed".
        if ((params != null) && (params.length > 2)) {
            String fileSizeUrl = params[0];
            url = params[1];
            fileName = params[2];

            try {
                int count = 0;
                int total;
                byte data[] = new byte[1024];
                        // The size reply is read as UTF-8 text and trimmed, so "2048\n" gives
                        // 2048.
                        String fileSizeString = convertStreamToString(CommonUtils.downloadUrl(fileSizeUrl));
                        if (fileSizeString != null && fileSizeString.length() > 0)
                            fileSize = Integer.parseInt(fileSizeString.trim());
                is = CommonUtils.downloadUrl(url);
                if (is != null) {
                    File path = ExternalStorage.getExternalStorageDirectory();
                    // A null here means the name would resolve outside the Download directory. The
                    // open stream is closed and the download fails.
                    File newFile = resolveInDownloadDirectory(path, fileName);
                    if (newFile == null) {
                        is.close();
                        return "failed";
                    }
                    // The path handed to the activity's install call is built as plain text from
                    // the same base directory and name.
                    filePath = path.getPath() + "/Download/" + fileName;
                    FileOutputStream out = new FileOutputStream(newFile);
                    total = 0;
                    try {
                        try {

                            while ((count = is.read(data)) != -1) {
                                out.write(data, 0, count);
                                total += count;
                                if (!isCancelled) {
                                    // Progress is the rounded share of bytes so far. For example,
                                    // 512 of 2048 bytes gives 25.
                                    pd.setProgress(Math.round(((float)total / fileSize) * 100));
                                } else {
                                    // Returning here still runs the finally below, so both streams
                                    // are closed on cancel.
                                    return "canceled";
                                }
                            }
                            out.flush();
                        } finally {
                            out.close();
                            is.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write or read error inside the copy gives "failed". The partial file
                        // is left in place.
                        return "failed";
                    }

                    return "success";

                } else {
                    return "failed";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "failed";
            }
        } else {
            return "failed";
        }
    }

    /**
     * Both paths are made canonical before comparing, so a name such as "../x.apk" that climbs out
     * of Download returns null. The trailing separator stops a sibling folder like "Download2"
     * from matching the prefix.
     */
    private static File resolveInDownloadDirectory(File baseDir, String name) throws IOException {
        File dir = new File(baseDir.getPath() + "/Download/");
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            return null;
        }
        return file;
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-char chunks and always closes it. A null stream
     * gives an empty string.
     */
    public String convertStreamToString(InputStream is)
            throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * On complete, hand the downloaded file to the calling activity or report the failure
     */
    @Override
    protected void onPostExecute(String result) {

        if (pd != null) {
            pd.dismiss();
        }

        // On success the saved file's path goes to whichever of the two activities started the
        // task.
        if (result.equals("success")) {
            Log.d("UpdFileAsyncTask", "onPostExecute - update download succeeded " + fileName);

            if (context instanceof BRConnectActivity) {
                BRConnectActivity activity = (BRConnectActivity) context;
                activity.installUpdateFileFromDownloadDirectory(filePath);
            } else {
                if (context instanceof BRFormListActivity) {
                    BRFormListActivity activity = (BRFormListActivity) context;
                    activity.installUpdateFileFromDownloadDirectory(filePath);
                }
            }
        }  else {
            // A cancel has already removed the file and needs no message. Every other outcome
            // reports updateDownloadFailed to the activity.
            if (!result.equals("canceled")) {
                Log.d("UpdFileAsyncTask", "onPostExecute - failed to download update file " + fileName);
                if (context instanceof BRConnectActivity) {
                    BRConnectActivity activity = (BRConnectActivity) context;
                    activity.updateDownloadFailed();
                } else {
                    if (context instanceof BRFormListActivity) {
                        BRFormListActivity activity = (BRFormListActivity) context;
                        activity.updateDownloadFailed();
                    }
                }
            }
        }
    }

}
