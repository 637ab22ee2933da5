/*
 * Fetches a token-check URL in the background, reads the whole reply into one string, and reports
 * through a Handler.Callback whether the reply begins with "valid token". The context, user id,
 * token and callback are stored at construction; the URL arrives as the first execute argument.
 */
package com.solmevik.BRForms.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solmevik.BRForms.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ValidateCloudTokenAsyncTask extends AsyncTask<String, Void, String> {
	private String userid;
	private String cloudToken;
	private Context context;
	private Handler.Callback callback;

	public ValidateCloudTokenAsyncTask(Context context, String userid, String cloudToken, Handler.Callback callback) {
		this.context = context;
		this.userid = userid;
		this.cloudToken = cloudToken;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		InputStream is = null;
		String result = "";
		String url = params[0];

		try {
			is = CommonUtils.downloadUrl(url);

			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			StringBuilder sb = new StringBuilder();
			String line = null;

			// Lines are joined with no separator, because readLine drops line endings.
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();

			result = sb.toString();

			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null && this.callback != null) {
			Message message = new Message();
			// arg1 is 1 when the reply starts with "valid token" and 0 otherwise; for example,
			// "valid token ok" gives 1 and "" gives 0.
			message.arg1 = result.startsWith("valid token") ? 1 : 0;
			this.callback.handleMessage(message);
		}
	}
}
