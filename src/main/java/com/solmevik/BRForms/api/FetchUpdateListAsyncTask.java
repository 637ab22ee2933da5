package com.solmevik.BRForms.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solmevik.BRForms.BRConnectActivity;
import com.solmevik.BRForms.BRFormListActivity;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FetchUpdateListAsyncTask extends AsyncTask<String, Void, String> {

    private ProgressDialog pd;
    private Context context;

    public FetchUpdateListAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
        pd = ProgressDialog.show(context, context.getString(R.string.searching), context.getString(R.string.looking_for_update), true, false);
    }

    /**
     * Fetch the update list in background.
     *
     * @param params url of the update list
     * @return String server reply, or empty on error
     **/

    @Override
    protected String doInBackground(String... params) {
        // Stays empty if the download or read fails. This empty result leads to "nofilefound" in
        // onPostExecute.
        String inspFileName = "";
        InputStream is;

        String url = params[0];

        try {
            is = CommonUtils.downloadUrl(url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder str = new StringBuilder();
            String line = null;
            // Lines are joined with no separator, so a multi-line reply becomes one string.
            while((line = reader.readLine()) != null)
            {
                str.append(line);
            }
            reader.close();
            inspFileName = str.toString();
        } catch (IOException e) {
            e.printStackTrace();
            if (pd != null) {
                pd.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (pd != null) {
                pd.dismiss();
            }
        }
        return inspFileName;
    }

    /**
     * On complete, pass the update file name to the calling activity
     */
    @Override
    protected void onPostExecute(String result) {

        if (pd != null) {
            pd.dismiss();
        }

        // The file name is everything after the first colon. For example, "updatelist:upd-7.apk"
        // gives "upd-7.apk".
        if (result.contains("updatelist:")) {
            String filename = result.substring(result.indexOf(":")+1);
            if (context instanceof BRConnectActivity) {
                BRConnectActivity activity = (BRConnectActivity) context;
                activity.setUpdateFileName(filename);
            } else {
                if (context instanceof BRFormListActivity) {
                    BRFormListActivity activity = (BRFormListActivity) context;
                    activity.setUpdateFileName(filename);
                }
            }

        } else {

            // A reply containing "invalid token" starts a fresh login instead of reporting that no
            // file was found.
            if (result.contains("invalid token")) {
                CommonUtils.login(context);
            } else {
                // Any other reply, including the empty one from a failed fetch, reports the marker
                // "nofilefound" to the activity.
                if (context instanceof BRConnectActivity) {
                    BRConnectActivity activity = (BRConnectActivity) context;
                    activity.setUpdateFileName("nofilefound");
                } else {
                    if (context instanceof BRFormListActivity) {
                        BRFormListActivity activity = (BRFormListActivity) context;
                        activity.setUpdateFileName("nofilefound");
                    }
                }
            }
        }
    }
}
