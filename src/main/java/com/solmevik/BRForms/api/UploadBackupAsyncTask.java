/*
 * Uploads a backup file in the background together with the stored cloud token, user id, device id
 * and app version. doInBackground needs four arguments: URL, file name, file path and app id. With
 * fewer arguments, no stored token, or any reply other than HTTP 200, the result stays "failed".
 * onPostExecute logs a success and sends the user to log in on every failure.
 */
package com.solmevik.BRForms.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.solmevik.BRForms.BRConnectActivity;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.UserToken;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;

import java.io.File;
import java.util.HashMap;

public class UploadBackupAsyncTask extends AsyncTask<String, Void, String> {
	// arguments: url, file name, file path, app id
	private static final String TAG = "UploadBackupAsyncTask";
	private Context context;
	/**
	 * Kept in fields so onPostExecute can log which file was uploaded.
	 */
	private String url;
	private String fileName;

	public UploadBackupAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... args) {
		String success = "failed";

		// With fewer than four arguments nothing is sent and the result stays "failed".
		if (args != null && args.length > 3) {
			url = args[0];
			fileName = args[1];
			String filePathName = args[2];
			String appID = args[3];
			HashMap<String, String> postData = new HashMap<String, String>();

			postData.put("a", "uploadBackup");
			postData.put("appID", appID);
			postData.put("userfile", fileName);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			// The token is looked up for the last user name saved in preferences, and the lookup
			// falls back to "user" when no name is stored.
			String lastRunUsername = sp.getString(SSConstants.PREFERENCE_USERNAME, "user");
			UserToken usertoken = CommonDBUtils.getTokenfromDB(context, lastRunUsername);

			// Without a stored token the upload is skipped and the result stays "failed".
			if (usertoken != null) {
				postData.put("usertoken", usertoken.cloudtoken);
				postData.put("userID", usertoken.userid);
				postData.put("deviceID",
						Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
				postData.put("buildVersion", String.format("Android%s", BRConnectActivity.getVersion(context)));
                com.squareup.okhttp.Response response = CommonUtils.postOkFile(this.url, fileName, new File(filePathName), postData);

                // A null response or any status other than 200 keeps "failed".
                if ((response != null) && (response.code() == 200)) {
                    success = "success";
                }
			}
		}

		return success;
	}

	@Override
	protected void onPostExecute(String success) {
		if (success.equals("success")) {
            Log.v(TAG, "onPostExecute - activity_backup succeeded " + fileName);
		} else {
			// Every failure, including missing arguments, is handled as a need to log in again.
			CommonUtils.login(context);
		}
	}
}
