/*
 * Downloads a cloud token on a background thread and, when the reply holds one, saves it to the
 * database for the given user. doInBackground returns the whole reply with its lines joined, or an
 * empty string on any network or read error. onPostExecute looks for "token:", saves the text
 * after the first colon through CommonDBUtils.saveCloudTokenToDB, and then calls the optional
 * callback with an empty Message.
 */
package com.solmevik.BRForms.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implementation of AsyncTask designed to fetch the cloud token
 * and save it to the database.
 */

public class FetchCloudTokenAsyncTask extends AsyncTask<String, Void, String> {

    private String userid;
    private Context context;
    private Handler.Callback callback;

    public FetchCloudTokenAsyncTask(Context context, String userid, Handler.Callback callback) {
        this.context = context;
        this.userid = userid;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream inputStream;
        // The empty string doubles as the failure result; it cannot contain "token:", so nothing
        // is saved.
        String cloudToken = "";
        String url = params[0];
        try {
            inputStream = CommonUtils.downloadUrl(url);
        } catch (IOException e) {
            e.printStackTrace();
            return cloudToken;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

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
                return cloudToken;
            }
        }
        return stringBuilder.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // For example, a reply of "token:abc" saves abc. The callback runs only after a token is
        // saved, so callers get no signal when the fetch fails.
        if(result.contains("token:")) {
            String token = result.substring(result.indexOf(":")+1);
            CommonDBUtils.saveCloudTokenToDB(context, userid, token);
            if(callback != null) callback.handleMessage(new Message());
        }
    }
}
