/*
 * Checks for app updates on a cloud service and hands downloaded packages to the system installer.
 * getUpdateFileName loads the user's token from the database and, when there is one, starts an
 * async fetch of the update list; without one it may prompt a login. setUpdateFileName takes an
 * update file name, derives a version from it and compares it with the installed version name,
 * then either offers a download or says the latest version is installed. The download handler
 * reads the token that getUpdateFileName stored, so that call has to come first.
 */
package com.solmevik.BRForms.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.solmevik.BRForms.BRConnectActivity;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.api.FetchUpdateFileAsyncTask;
import com.solmevik.BRForms.api.FetchUpdateListAsyncTask;
import com.solmevik.BRForms.db.UserToken;

import java.io.File;

public class UpdateChecker {

    private final static String TAG = "UpdateChecker";
    private final static String APPLICATION = "BRForms";
    private Context context;
    private String userid;
    private UserToken userToken;

    public UpdateChecker(Context context, String userid){
        this.context = context;
        this.userid = userid;
    }

    public void getUpdateFileName(boolean alertNoToken, String userid) {
        // The token is kept on the instance because the download handler in setUpdateFileName
        // builds its URLs from it later.
        this.userToken = CommonDBUtils.getTokenfromDB(context, userid);

        if (userToken != null) {
            // The format string is filled with the cloud token, the user id and the application
            // name, in that order.
            String url = String.format(SSConstants.CLOUD_BASE_URL + SSConstants.GET_UPDATE_LIST, userToken.cloudtoken, userToken.userid, APPLICATION);
            Log.v(TAG, url);
            new FetchUpdateListAsyncTask(context).execute(url);
        }
        else {
            // With no token, the login prompt appears only when the caller asks for it; otherwise
            // the call does nothing.
            if (alertNoToken)
                CommonUtils.login(context);
        }
    }

    public void installUpdateFileFromDownloadDirectory(String file){
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The Android package MIME type makes the system route this view intent to the package
        // installer.
        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
        // NEW_TASK lets the activity start from a context that need not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setUpdateFileName(String updateFileName) {
        String currentVersion = UpdateChecker.getVersion(context);
        // An empty name or the "nofilefound" marker means no update is offered, and no dialog is
        // shown.
        if ((updateFileName.isEmpty()) || (updateFileName.equals("nofilefound"))) {

        } else {
            final String updateVersion = getUpdateVersion(updateFileName);

            if (isNewer(currentVersion, updateVersion)) {
                final String fileName = updateFileName;
                final DialogInterface.OnClickListener myDialogHandler = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both buttons share this handler, but only the positive button starts the
                        // download; the negative button just closes the dialog.
                        if (whichButton == DialogInterface.BUTTON_POSITIVE)
                        {
                            FetchUpdateFileAsyncTask task = new FetchUpdateFileAsyncTask(context);
                            String postUrl = String.format(SSConstants.CLOUD_BASE_URL + SSConstants.GET_UPDATE_FILE, userToken.cloudtoken, userToken.userid, fileName, APPLICATION, String.format("Android%s", BRConnectActivity.getVersion(context)));
                            // The task gets three arguments: the size query URL, the download URL
                            // built above, and the file name.
                            task.execute(SSConstants.CLOUD_BASE_URL + String.format(SSConstants.GET_UPDATE_SIZE, userToken.cloudtoken, userToken.userid, fileName), postUrl, fileName);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String yesString = context.getResources().getText(android.R.string.yes).toString();
                String noString = context.getResources().getText(android.R.string.no).toString();

                builder.setMessage("Update from " + UpdateChecker.getVersion(context) + " to " + getUpdateVersion(updateFileName) + "?")
                        .setPositiveButton(yesString, myDialogHandler)
                        .setNegativeButton(noString, myDialogHandler)
                        .show();
            }
            else{
                final DialogInterface.OnClickListener myDialogHandler = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {}
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String okString = context.getResources().getText(android.R.string.ok).toString();

                builder.setMessage(context.getString(R.string.latest_version_already_installed))
                        .setPositiveButton(okString, myDialogHandler)
                        .show();
            }
        }
        return;
    }

    private String getTitleAndVersion() {
        return "ScanSeries " + UpdateChecker.getVersion(context);
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup throws.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UpdateChecker", e.getMessage() + "");
            return "";
        }
    }

    /**
     * Reads fixed positions: the character at index 8 is the major, index 9 the minor, and index
     * 10 up to the first dot the patch. For example, "BRForms-1234.apk" gives "1.2.34". Names
     * shorter than 11 characters give "0.0.0".
     */
    private String getUpdateVersion (String updateFileName) {
        String version = "0.0.0";
        if (updateFileName.isEmpty()) {
            return version;
        }

        int length = updateFileName.length();
        if (length >= 11) {
            version = updateFileName.substring(8, 9) + "." + updateFileName.substring(9, 10) + "." + updateFileName.substring(10, updateFileName.indexOf("."));
        }

        return version;
    }

    /**
     * Both strings are split at fixed offsets from the first dot: the minor is the single
     * character after it, and the patch starts three characters after it. For example, "1.2.5"
     * splits into 1, 2 and 5.
     */
    private boolean isNewer (String appVersion, String updateVersion) {
        Log.d("ScanSeriesAboutActivity" , String.format("comparing %s to %s", appVersion, updateVersion) );
        String appVersionMajor = appVersion.substring(0, appVersion.indexOf("."));
        String appVersionMinor = appVersion.substring(appVersion.indexOf(".") +1, appVersion.indexOf(".") + 2);
        String appVersionPatch = appVersion.substring(appVersion.indexOf(".") + 3, appVersion.length());

        String updateVersionMajor = updateVersion.substring(0, updateVersion.indexOf("."));
        String updateVersionMinor = updateVersion.substring(updateVersion.indexOf(".") +1, updateVersion.indexOf(".") + 2);
        String updateVersionPatch = updateVersion.substring(updateVersion.indexOf(".") + 3, updateVersion.length());

        // Parts are compared numerically, and the next part is checked only on a tie. App "1.2.5"
        // against update "1.2.34" ties on 1 and on 2, then 34 > 5 gives true. Equal versions fall
        // through to false.
        if (Integer.parseInt(updateVersionMajor) > Integer.parseInt(appVersionMajor)) {
            return true;
        }
        else if (Integer.parseInt(updateVersionMajor) == Integer.parseInt(appVersionMajor)){
            if (Integer.parseInt(updateVersionMinor) > Integer.parseInt(appVersionMinor)) {
                return true;
            }
            else if (Integer.parseInt(updateVersionMinor) == Integer.parseInt(appVersionMinor)){
                if (Integer.parseInt(updateVersionPatch) > Integer.parseInt(appVersionPatch)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean checkForUpdate() {
        return true;
    }

    public void updateDownloadFailed(){
        CommonUtils.makeShortToast(context, "Update download failed.");
    }
}
