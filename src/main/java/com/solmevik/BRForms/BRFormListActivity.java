/*
 * The main screen keeps one fragment in R.id.container, the current or the archived inspection
 * list, and the menu swaps between them. Both fragments report taps here. A tap opens the
 * inspection's item list. A long tap offers details or archive/restore, which flips the record's
 * deleted flag and refreshes the shown list. A new inspection takes two results in a row: the form
 * picker returns "formID|version", then the detail screen returns the ids used to open the item
 * list. The static helpers for the API URL, device id, cloud token and form downloads are also
 * called from BRConnectActivity, and getApiUrl from BRLinkBuildingActivity.
 */
package com.solmevik.BRForms;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import com.solmevik.BRForms.Fragments.BRFormArchivedFragment;
import com.solmevik.BRForms.Fragments.BRFormFragment;
import com.solmevik.BRForms.api.FetchFormTask;
import com.solmevik.BRForms.api.GetFormListTask;
import com.solmevik.BRForms.db.BRBackupAlarmResetReceiver;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.InspectionMainRecords;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.UpdateChecker;

import java.util.HashMap;
import java.util.List;

/**
 * The launcher: shows the current or the archived inspections, one list at a time, and holds the
 * menu for new inspections, form downloads, server inspections, backups, updates and login.
 */
public class BRFormListActivity extends BRActivity implements BRFormFragment.OnFragmentInteractionListener,
        BRFormArchivedFragment.OnFragmentInteractionListener, FetchFormTask.OnCompletedFormTask {

    /**
     * True while the archived list is shown. Both fragments call back through the same methods,
     * so this tells them apart.
     */
    private boolean showArchived = false;
    /**
     * Assigned only when the check-update item is picked; the three update methods at the end call
     * through it.
     */
    private UpdateChecker updateChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_list);

        // Only a fresh start adds the first fragment. After a recreate the fragment manager
        // restores whichever list was shown, and showArchived is recovered from that fragment's
        // type.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, BRFormFragment.newInstance("", ""))
                    .commit();
        } else {
            showArchived = getFragmentManager().findFragmentById(R.id.container) instanceof BRFormArchivedFragment;
        }

        // The boot receiver re-arms the backup alarm after a reboot; the first start arms it once.
        if (!getBRSharedPreferenceBoolean(SSConstants.PREF_BACKUPS_SCHEDULE_SET, false)) {
            // The backup start time and interval are read from a separate preferences file, not
            // the BR preferences. The receiver's defaults apply when either is unset.
            SharedPreferences sp = getSharedPreferences("com.solmevik.PreferencesActivity", Context.MODE_PRIVATE);
            new BRBackupAlarmResetReceiver().SetAlarm(this,
                    sp.getString(SSConstants.PREF_BACKUP_STARTTIME, BRBackupAlarmResetReceiver.DEFAULT_BACKUP_STARTTIME),
                    sp.getString(SSConstants.PREF_BACKUP_INTERVAL, BRBackupAlarmResetReceiver.DEFAULT_BACKUP_INTERVAL));
            setBRSharedPreferenceBoolean(SSConstants.PREF_BACKUPS_SCHEDULE_SET, true);
        }
    }

    private void showList(boolean archived) {
        // The flag is set before the menu is invalidated, so the rebuilt menu labels the toggle
        // for the list now shown.
        showArchived = archived;
        // Each switch makes a new fragment instead of reusing the one replaced.
        Fragment fragment = archived ? BRFormArchivedFragment.newInstance("", "") : BRFormFragment.newInstance("", "");
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
        invalidateOptionsMenu();
    }

    private void refreshList() {
        // Refreshes whichever fragment is in the container; when neither type is there, nothing
        // happens.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BRFormFragment) {
            ((BRFormFragment) fragment).refreshList();
        } else if (fragment instanceof BRFormArchivedFragment) {
            ((BRFormArchivedFragment) fragment).refreshList();
        }
    }

    @Override
    public void onFragmentInteractionClick(int formID, int formVersion, int inspectionId, String formName, String formInspectionTitle) {
        openInspection(formID, formVersion, inspectionId, formName, formInspectionTitle);
    }

    /**
     * BRItemListActivity uses EXTRA_FORM_TITLE as its screen title when present.
     */
    private void openInspection(int formID, int formVersion, int inspectionId, String formName, String formInspectionTitle) {
        Intent intent = new Intent(this, BRItemListActivity.class);
        intent.putExtra(SSConstants.EXTRA_FORM_ID, formID);
        intent.putExtra(SSConstants.EXTRA_FORM_VERSION, formVersion);
        intent.putExtra(SSConstants.EXTRA_INSPECTION_ID, inspectionId);
        intent.putExtra(SSConstants.EXTRA_FORM_NAME, formName);
        intent.putExtra(SSConstants.EXTRA_FORM_TITLE, formInspectionTitle);
        startActivity(intent);
    }

    @Override
    public void onFragmentInteractionLongClick(final int inspectionId, String formName, String formInspectionTitle, String formInspectionIdentifier) {
        // The second action depends on the list shown: archive for current inspections, restore
        // for archived ones.
        String[] actions = {getString(R.string.inspection_details),
                getString(showArchived ? R.string.inspection_restore : R.string.inspection_archive)};

        new AlertDialog.Builder(this)
                .setTitle(String.format("%s [%s]", formInspectionTitle, formInspectionIdentifier))
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The record is looked up again when an action is picked, so the update
                        // writes the row as stored now.
                        HashMap<String, Object> filter = new HashMap<>();
                        filter.put("InspectionNumberID", inspectionId);
                        List<InspectionMainRecords> records = dbHelper.getDatabaseListMultiFilteredAnd(InspectionMainRecords.class, filter);
                        // If the inspection is no longer in the database, the pick does nothing.
                        if (records == null || records.isEmpty()) {
                            return;
                        }
                        InspectionMainRecords record = records.get(0);

                        // which is the index in actions: 0 opens the details, 1 archives or
                        // restores.
                        if (which == 0) {
                            Intent intent = new Intent(BRFormListActivity.this, BRFormDetailActivity.class);
                            intent.putExtra(SSConstants.EXTRA_FORM_ID, record.FormID);
                            intent.putExtra(SSConstants.EXTRA_FORM_VERSION, record.Version);
                            intent.putExtra(SSConstants.EXTRA_INSPECTION_ID, record.InspectionNumberID);
                            startActivity(intent);
                        } else {
                            // Archived inspections are only flagged, so they can be brought back.
                            if (showArchived) {
                                record.deleted = 0;
                            } else {
                                record.deleted = 1;
                                record.deletedDate = CommonUtils.getUTCTimeStamp();
                            }
                            // The whole record is written back by its id, then the shown list
                            // reloads.
                            dbHelper.updateSingleDatabaseRow(InspectionMainRecords.class, record);
                            refreshList();
                        }
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_form_list, menu);
        // The label names the list the toggle switches to, so it reads "current" while the
        // archived list is shown.
        menu.findItem(R.id.action_toggle_archived).setTitle(showArchived ? R.string.action_current : R.string.action_archived);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once for the update and logout items; it is "user" when no name is saved.
        String userName = getBRSharedPreference(SSConstants.PREFERENCE_USERNAME, "user");

        switch (item.getItemId()) {
            case R.id.action_new_inspection:
                Intent intent = new Intent(this, NewFormListActivity.class);
                intent.putExtra(NewFormListActivity.EXTRA_LISTHELPERTITLE, getString(R.string.select_form));
                // The picked form comes back to onActivityResult under REQUEST_CODE_NEW_FORM.
                startActivityForResult(intent, SSConstants.REQUEST_CODE_NEW_FORM);
                return true;
            case R.id.action_toggle_archived:
                showList(!showArchived);
                return true;
            case R.id.action_download_forms:
                // The device id is appended to the form-list URL. GetFormListTask then hands the
                // list to getAllForms.
                new GetFormListTask(this).execute(getApiUrl(this) + SSConstants.FORMLIST_URL + getDeviceId(this));
                return true;
            case R.id.action_server_inspections:
                startActivity(new Intent(this, BRConnectActivity.class));
                return true;
            case R.id.action_backups:
                Intent backupIntent = new Intent(this, BackupActivity.class);
                backupIntent.putExtra(SSConstants.EXTRA_APPLICATION_TYPE, getString(R.string.app_name));
                try {
                    // The installed versionCode goes to the backup screen. If the package lookup
                    // fails, the extra is left out and the screen still opens.
                    backupIntent.putExtra(SSConstants.EXTRA_APPLICATION_VERSION, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                startActivity(backupIntent);
                return true;
            case R.id.action_check_update:
                updateChecker = new UpdateChecker(this, userName);
                updateChecker.getUpdateFileName(true, userName);
                return true;
            case R.id.action_login:
                CommonUtils.login(this);
                return true;
            case R.id.action_logout:
                LoginActivity.Logout(this, userName);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored for every request code, login
        // included.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == SSConstants.REQUEST_CODE_NEW_FORM) {
            // The form list answers "formID|version".
            String[] picked = data.getStringExtra(NewFormListActivity.EXTRA_LISTHELPERRESULT).split("\\|");
            Intent intent = new Intent(this, BRFormDetailActivity.class);
            intent.putExtra(SSConstants.EXTRA_FORM_ID, Integer.parseInt(picked[0]));
            intent.putExtra(SSConstants.EXTRA_FORM_VERSION, Integer.parseInt(picked[1]));
            // 0 is passed as the inspection id, since no inspection exists yet for the picked
            // form.
            intent.putExtra(SSConstants.EXTRA_INSPECTION_ID, 0);
            // Its result returns under REQUEST_CODE_FORM_DETAILS and opens the item list for the
            // inspection it reports.
            startActivityForResult(intent, SSConstants.REQUEST_CODE_FORM_DETAILS);
        } else if (requestCode == SSConstants.REQUEST_CODE_FORM_DETAILS) {
            // Int extras the detail screen leaves out fall back to 0.
            openInspection(data.getIntExtra(SSConstants.EXTRA_FORM_ID, 0),
                    data.getIntExtra(SSConstants.EXTRA_FORM_VERSION, 0),
                    data.getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0),
                    data.getStringExtra(SSConstants.EXTRA_FORM_NAME),
                    data.getStringExtra(SSConstants.EXTRA_FORM_TITLE));
        } else if (requestCode == SSConstants.REQUEST_CODE_LOGIN) {
            fetchCloudToken(this, data);
        }
    }

    /**
     * After a login the cloud token (for backups and updates) is fetched with the same
     * credentials.
     */
    static void fetchCloudToken(BRActivity activity, Intent data) {
        // The last argument is true only when the saved API URL equals DEVELOPMENT_URL. With no
        // saved URL, the default compared here is DEVELOPMENT_URL itself, so it is true then as
        // well.
        CommonUtils.fetchCloudToken(activity, data.getStringExtra(LoginActivity.EXTRA_LOGINNAME),
                data.getStringExtra(LoginActivity.EXTRA_PASSWORD), null,
                activity.getBRSharedPreference(SSConstants.PREFERENCE_API_URL, SSConstants.DEVELOPMENT_URL).equals(SSConstants.DEVELOPMENT_URL));
    }

    static String getApiUrl(BRActivity activity) {
        // Falls back to API_URL when no URL is saved.
        return activity.getBRSharedPreference(SSConstants.PREFERENCE_API_URL, SSConstants.API_URL);
    }

    static String getDeviceId(Context context) {
        // Returns the device's ANDROID_ID from the secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Called by GetFormListTask with the server's form list. Each form is fetched into the local
     * row of that form, so a second download adds no Forms row.
     */
    public void getAllForms(List<FormListEntry> forms) {
        fetchForms(this, dbHelper, forms, this);
    }

    static void fetchForms(BRActivity activity, BRFormsDBHelper dbHelper, List<FormListEntry> forms, FetchFormTask.OnCompletedFormTask listener) {
        for (FormListEntry entry : forms) {
            // The local row is matched by formID alone, not version, so a newer version of a form
            // reuses that form's existing row id. A non-numeric formID throws here.
            FormListEntry local = dbHelper.getFormListEntry(Integer.parseInt(entry.formID));
            if (local != null) {
                // Without a local row, the entry keeps the id it came with.
                entry.id = local.id;
            }
            FetchFormTask task = new FetchFormTask(activity, dbHelper, entry);
            // BRConnectActivity passes null here, while this activity passes itself to get the
            // start and completion callbacks.
            task.setOnCompletedFormTaskListener(listener);
            // One FetchFormTask is started per form in the list.
            task.execute(getApiUrl(activity));
        }
    }

    @Override
    public void onStartedFormTask(String formName) {
        CommonUtils.makeShortToast(this, getString(R.string.downloading) + " " + formName);
    }

    @Override
    public void onCompletedFormTask() {
        // Inspections whose form has just arrived now join the list.
        refreshList();
    }

    public void setUpdateFileName(String updateFileName) {
        updateChecker.setUpdateFileName(updateFileName);
    }

    public void installUpdateFileFromDownloadDirectory(String fullPath) {
        updateChecker.installUpdateFileFromDownloadDirectory(fullPath);
    }

    public void updateDownloadFailed() {
        updateChecker.updateDownloadFailed();
    }
}
