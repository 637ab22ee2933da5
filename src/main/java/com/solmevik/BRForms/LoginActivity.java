/*
 * Collects a username and password, calls the configured API login URL in a background task, and
 * on success stores the returned session id, remembers the username and hands the session and
 * credentials back to the calling activity. loginAsync builds the URL, starts LoginAsync and shows
 * a non-cancelable progress dialog. LoginAsync.onPostExecute dismisses that dialog, re-enables the
 * login button and either finishes with RESULT_OK or shows a failure toast. The static Logout
 * helpers clear the stored session and cloud token records, and the instance-state methods keep
 * the typed fields across recreation.
 */
package com.solmevik.BRForms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.solmevik.BRForms.api.FetchSecuredResourceTask;
import com.solmevik.BRForms.api.Response;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;

public class LoginActivity extends BRActivity {
	
	/**
	 * Extra keys under which a successful login returns the session id, login name and password in
	 * the result intent.
	 */
	public static final String EXTRA_JSESSIONID = "jsessionid";
	public static final String EXTRA_LOGINNAME = "loginname";
	public static final String EXTRA_PASSWORD = "password";
	private static final String TAG = "LoginActivity";

	private Context mContext;

	private ProgressDialog pd;

	private boolean onReadyIdentify = false;
	private boolean onReadyEnroll = false;
	boolean isFeatureEnabled = false;

	/**
	 * Removes the session and cloud token for the given device id and also for the fixed id
	 * "user", then tells the user they are logged out.
	 */
	public static void Logout(Context context, final String deviceid) {
		CommonDBUtils.removeSession(context, deviceid);
		CommonDBUtils.removeCloudToken(context, deviceid);

		// Clean Up also for device id "user"
		CommonDBUtils.removeSession(context, "user");
		CommonDBUtils.removeCloudToken(context, "user");

		CommonUtils.makeShortToast(context, context.getResources().getString(R.string.logged_out));
	}

	/**
	 * Clears only the "user" session and cloud token, without showing a toast.
	 */
	public static void LogoutQuietly(Context context) {
		CommonDBUtils.removeSession(context, "user");
		CommonDBUtils.removeSession(context, "user");
		CommonDBUtils.removeCloudToken(context, "user");
		CommonDBUtils.removeCloudToken(context, "user");

	}

	private void loginAsync(final String username, final String password) {

		// The API base comes from the shared preference, falling back to the built-in default URL.
		final String apiurl = getBRSharedPreference(SSConstants.PREFERENCE_API_URL, SSConstants.API_URL);
		// Both values are URI-encoded before being formatted into the login path, so a username
		// such as "a b" is sent as "a%20b" and cannot break the query.
		String requestLoginUrl = String.format(SSConstants.LOGIN_URL, Uri.encode(username), Uri.encode(password));
		String url = apiurl + requestLoginUrl;
		final LoginAsync loginAsync = new LoginAsync(LoginActivity.this, username, password);
		loginAsync.execute(url);
		// The dialog is indeterminate and not cancelable; only onPostExecute or the Cancel button
		// dismisses it.
		pd = ProgressDialog.show(LoginActivity.this, getResources().getText(R.string.logging_in).toString(), getResources().getText(R.string.verifying_credentials).toString(), true, false);
	}

	// Fetches the login resource and handles the response.
	private class LoginAsync extends FetchSecuredResourceTask {

		/**
		 * The context is the LoginActivity itself, and onPostExecute casts it back to find the
		 * login button and to finish.
		 */
		private Context context = null;
		private String username = "";
		private String password = "";

		public LoginAsync(Context context, String username, String password) {
			super(context);
			this.context = context;
			this.username = username;
			this.password = password;
		}

		@Override
		protected void onPostExecute(Response response) {

			super.onPostExecute(response);
			// pd is null if the task completes before loginAsync has assigned the dialog.
			if (pd != null) {
				pd.dismiss();
			}
			Button btnLogin = (Button) ((LoginActivity) context).findViewById(R.id.btnLogin);
			if (btnLogin != null) {
				// The button is re-enabled for every outcome, so a failed login can be retried.
				btnLogin.setEnabled(true);
			}

			// A login counts as successful only when a non-null, non-empty session id came back.
			if (response.getJsessionid() != null && response.getJsessionid().length() > 0) {
				// The intent that started this activity is reused as the result, so the caller
				// gets its own extras back together with the session, login name and password.
				Intent intent = getIntent();

				if (response.getJsessionid().length() > 0) {
					// Save jsessionid to DB
					CommonDBUtils.saveSessionToDB(context, response.getJsessionid());
					Log.v("LoginAsync", "session received");

					intent.putExtra(LoginActivity.EXTRA_JSESSIONID, response.getJsessionid());
					intent.putExtra(LoginActivity.EXTRA_LOGINNAME, username);
					intent.putExtra(LoginActivity.EXTRA_PASSWORD, password);

					// The username is remembered so that the next onCreate can prefill it and
					// focus the password.
					LoginActivity.this.setBRSharedPreference(SSConstants.PREFERENCE_USERNAME, username);

					setResult(RESULT_OK, intent); // Return the jsessionid to the
					// calling activity.
					((Activity) context).finish();
				} // endif jsessionID.length > 0
				else if (response.responsedetail != null && response.responsedetail.error.equals("error")) {
					CommonUtils.makeLongToast(getBaseContext(), getResources().getText(R.string.login_failed_check_network).toString());
				} else {
					CommonUtils.makeLongToast(getBaseContext(), getResources().getText(R.string.login_failed).toString());
				}
			} else if (response.responsedetail != null && response.responsedetail.error.equals("error")) {
				CommonUtils.makeLongToast(getBaseContext(), getResources().getText(R.string.login_failed_check_network).toString());
			} else {
				CommonUtils.makeLongToast(getBaseContext(), getResources().getText(R.string.login_failed).toString());
			}
		}
	}

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState for the two text fields.
	 */
	private static final String STATE_LOGINNAME = "loginname";
	private static final String STATE_PASSWORD = "password";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		final EditText editLoginname = (EditText) findViewById(R.id.editLoginname);
		final EditText editPassword = (EditText) findViewById(R.id.editPassword);
		CheckBox cbShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);

		cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Toggling the input type switches the password field between masked and
					// visible text.
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});


		String knownLogin = getBRSharedPreference(SSConstants.PREFERENCE_USERNAME,"");
		// With no remembered username, focus goes to the login name; otherwise the name is filled
		// in and the keyboard opens on the password field.
		if (knownLogin.length() == 0) {
			editLoginname.requestFocus();
		} else {
			editLoginname.setText(knownLogin);
	    	editPassword.requestFocus();
	    	CommonUtils.showKeyboard(this, editPassword);
		}
		checkKnownLogin(editPassword, editLoginname.getText().toString());

		editLoginname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				EditText et = (EditText) view;
				checkKnownLogin(editPassword, et.getText().toString());
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Log in
				EditText editLoginname = (EditText) findViewById(R.id.editLoginname);
				EditText editPassword = (EditText) findViewById(R.id.editPassword);
				Button btnLogin = (Button) findViewById(R.id.btnLogin);
				// An empty username stops the attempt here, while an empty password is still sent.
				if (editLoginname == null || editLoginname.getText() == null || editLoginname.getText().length() == 0) {
					CommonUtils.makeLongToast(LoginActivity.this, "You must enter a username.");
					return;
				}
				if (btnLogin != null) {
					// The button stays disabled until onPostExecute, which blocks a second request
					// while one is running.
					btnLogin.setEnabled(false);
				}
				String username = editLoginname.getText().toString();
				String password = editPassword.getText().toString();

				loginAsync(username, password);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel Click
				Intent intent = getIntent();
				// Cancel returns the caller's own intent unchanged and closes any open progress
				// dialog first.
				setResult(RESULT_CANCELED, intent); //	return intent intent with no extras.
				if (pd != null) {
					pd.dismiss();
				}
				LoginActivity.this.finish();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		EditText editLoginname = (EditText) findViewById(R.id.editLoginname);
		// Both field texts are stored under the STATE keys and put back by onRestoreInstanceState.
		savedInstanceState.putString(STATE_LOGINNAME, editLoginname.getText().toString());
		EditText editPassword = (EditText) findViewById(R.id.editPassword);
		savedInstanceState.putString(STATE_PASSWORD, editPassword.getText().toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		EditText editLoginname = (EditText) findViewById(R.id.editLoginname);
		editLoginname.setText(savedInstanceState.getString(STATE_LOGINNAME));
		EditText editPassword = (EditText) findViewById(R.id.editPassword);
		editPassword.setText(savedInstanceState.getString(STATE_PASSWORD));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		    case android.R.id.home:
				// Finishing without setResult leaves the default RESULT_CANCELED for the caller.
				LoginActivity.this.finish();
		        return true;
	       default:
		        return super.onOptionsItemSelected(item);
		}
	}

	private void checkKnownLogin(EditText editPassword, String knownLogin) {

	}
}
