/*
 * Lists backup files newest first and opens the restore screen for the one the user taps. onCreate
 * scans external storage recursively for local backup files and turns each name's embedded
 * timestamp into a RestoreFile in the static restoreFiles list. When online with a stored cloud
 * token, it also starts a FetchCloudBackupListAsyncTask, handing it this activity.
 * refreshBackupListWithCloudBackups appends a given list, re-sorts, and rebuilds the fragment, or
 * defers the rebuild to onResume while paused. The fragment binds the same static list to the
 * ListView, and a tap passes the entry to startRestoreBackupActivity, which packs its name, folder
 * date, path, type and token into extras for BackupRestoreActivity.
 */
package com.solmevik.BRForms;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmevik.BRForms.api.FetchCloudBackupListAsyncTask;
import com.solmevik.BRForms.db.UserToken;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.ExternalStorage;
import com.solmevik.BRForms.util.RestoreFile;
import com.solmevik.BRForms.widgets.BackupRestoreListAdapter;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BackupActivity extends BRActivity {
    private static final String TAG = "BackupActivity";
    /**
     * True between onCreate or onResume and onPause; refreshBackupListWithCloudBackups reads it to
     * decide whether a fragment transaction may be committed now.
     */
    private boolean isActive;
    /**
     * Set when a cloud list arrived while the screen was paused; onResume then rebuilds it.
     */
    private boolean listChanged;
    /**
     * Shown by the fragment as the application label, one copy per restore file.
     */
    private String applicationType;
    private int applicationVersion;
    /**
     * Static so the static nested PlaceholderFragment can read it directly; the local scan, the
     * cloud merge and the fragment's adapter all share this one list object.
     */
    private static List<RestoreFile> restoreFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // Setup initial screen vars
        Intent intent              = getIntent();
        this.applicationType        = intent.getStringExtra(SSConstants.EXTRA_APPLICATION_TYPE);
        this.applicationVersion        = intent.getIntExtra(SSConstants.EXTRA_APPLICATION_VERSION, 1);
        // The list must exist before getBackupFileList, because getFilesInFolder adds straight
        // into it; if the backup folder is missing, the scan leaves this empty list in place.
        restoreFiles = new ArrayList<>();

        // Show the backup files
        restoreFiles = getBackupFileList();
        // Show the cloud backup files
        getCloudBackups();

        // Only on first creation; after a configuration change the framework re-attaches the saved
        // fragment, and adding another would stack a second one in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        isActive = true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // From here until onResume, any cloud list that arrives only sets listChanged instead of
        // committing a fragment transaction.
        isActive = false;
    }

    @Override
    public void onResume(){
        super.onResume();

        isActive = true;
        // An empty list adds nothing; the call only re-sorts and, now that isActive is true,
        // replaces the fragment so the deferred entries appear.
        if (listChanged)
            refreshBackupListWithCloudBackups(new ArrayList<RestoreFile>());
    }

    private void getCloudBackups(){
        // Offline, only the local entries already scanned are shown.
        if(CommonUtils.isNetworkConnected(this) ){
            // get the api token and user name
            UserToken mUserToken = CommonDBUtils.getTokenfromDB(this, this.getBRSharedPreference(SSConstants.PREFERENCE_USERNAME, "user"));
            // A missing token or an empty cloud token sends the user to login instead;
            // onActivityResult then fetches a token and calls this method again.
            if(mUserToken != null && mUserToken.cloudtoken.length() > 0) {
                CommonUtils.makeShortToast(getBaseContext(), getResources().getString(R.string.getting_cloud_backups));
                FetchCloudBackupListAsyncTask fcbl = new FetchCloudBackupListAsyncTask(this, getResources().getString(R.string.backup_type_cloud));
                // The URL template is filled with the cloud token first and the user id second.
                String cloudUrl = String.format(SSConstants.CLOUD_BASE_URL + SSConstants.GET_BACKUP_LIST, mUserToken.cloudtoken, mUserToken.userid);
                fcbl.execute(cloudUrl);
            }else{
                CommonUtils.login(this);
            }
        }else{
            // not connected to the internet
            CommonUtils.makeLongToast(this,  getResources().getString(R.string.no_network_only_local_backups));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only login results are handled; any other request code is ignored.
        if (requestCode == SSConstants.REQUEST_CODE_LOGIN) {
            switch (resultCode) {
                case RESULT_OK:
                    String username =  data.getStringExtra(LoginActivity.EXTRA_LOGINNAME);
                    String password =  data.getStringExtra(LoginActivity.EXTRA_PASSWORD);
                    // The callback runs getCloudBackups again, so after the token fetch the cloud
                    // list request is retried. The last argument is true only when the API URL
                    // preference equals the development URL, which is also that preference's
                    // default.
                    CommonUtils.fetchCloudToken(this, username, password, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            getCloudBackups();
                            return true;
                        }
                    }, this.getBRSharedPreference(SSConstants.PREFERENCE_API_URL, SSConstants.DEVELOPMENT_URL).equals(SSConstants.DEVELOPMENT_URL));
                    break;
                // Any result other than RESULT_OK, including a cancel, only shows a toast and
                // leaves the local list as it is.
                default:
                    CommonUtils.makeShortToast(this, getString(R.string.login_cancelled));
                    break;
            }
        }
    }

    // Default Activity Functions
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_backup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //respond to Up navigation
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Entries are appended without removing earlier ones, so passing the same cloud list twice
     * would list those backups twice.
     */
    public void refreshBackupListWithCloudBackups(List<RestoreFile> cloudBackups_){
        restoreFiles.addAll(cloudBackups_);
        // Reversing the ascending timestamp comparison puts the newest backup first; for example,
        // entries stamped 10:00, 12:00 and 11:00 end up ordered 12:00, 11:00, 10:00.
        Collections.sort(restoreFiles, Collections.reverseOrder(new Comparator<RestoreFile>() {
            public int compare(RestoreFile left, RestoreFile right) {
                return left.timeStamp.compareTo(right.timeStamp);
            }
        }));

        // Only rebuild the list while the activity is in the foreground; else on resume
        listChanged = !isActive;
        if(isActive) {
            // Replacing rather than adding the fragment makes its onCreateView build a new adapter
            // from the updated list.
            Fragment fragment = new PlaceholderFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    /**
     * Returns the same static list it fills, so the assignment in onCreate keeps pointing at one
     * shared object.
     */
    private List<RestoreFile> getBackupFileList() {
        try {
            // Location where backups are stored
            File rootPath = ExternalStorage.getExternalStorageDirectory();
            // The folder is relative to the external storage root; subfolders below it are scanned
            // as well.
            File backupDataPath  = new File(rootPath, "SolmeVikBackup/BRForms/");

            // Only scan if the backup directory exists
            if (backupDataPath.exists()) {
                // Clearing first keeps a rescan of an already-filled list from adding duplicates.
                restoreFiles.clear();
                String backupType = getResources().getString(R.string.backup_type_local);
                getFilesInFolder(backupDataPath, backupType);
            }
        } catch (Exception e) {
            // A failure during the scan is logged, and whatever was collected so far is still
            // sorted and returned.
            Log.e(TAG, "getBackupFileList: " + e.getMessage());
        }

        // Uses the same newest-first order as the cloud merge, so both sources end up sorted the
        // same way.
        Collections.sort(restoreFiles, Collections.reverseOrder(new Comparator<RestoreFile>() {
            public int compare(RestoreFile left, RestoreFile right) {
                return left.timeStamp.compareTo(right.timeStamp);
            }
        }));

        return restoreFiles;
    }

    private void getFilesInFolder(File directory_, String backupType_){
        if (directory_.isDirectory()) {
            File[] fList = directory_.listFiles();
            Date fileDate;
            for (File file : fList) {
                if (file.isFile()) {
                    // Only files whose name contains "bri" anywhere are candidates, and those
                    // whose date cannot be parsed are dropped.
                    if(file.getName().contains("bri")) {
                        fileDate = parseFileNameForDate(file.getName());
                        if(fileDate != null)
                            restoreFiles.add(new RestoreFile(backupType_, fileDate, file.getPath()));
                    }
                } else if (file.isDirectory()) {
                    // Recursion descends into every subfolder, tagging each file found with the
                    // same backup type.
                    getFilesInFolder(file, backupType_);
                }
            }
        }
    }

    // Parses the incoming file name for the date
    private Date parseFileNameForDate(String fileName_){
        // File name is briBackupDB_<date>.sqlite or briBackupDB_<date>.gz
        Date date_ = null;
        String dateString;
        // Example: "briBackupDB_09302014120134.sqlite" yields "09302014120134", which parses as 30
        // Sep 2014 12:01:34. A name without the prefix or extension leaves the date null.
        try {
            // Any name without ".sqlite" is treated as gzipped and cut at ".gz". If ".gz" is
            // absent too, the end index is -1, and substring throws IndexOutOfBoundsException,
            // which is caught below.
            if(fileName_.indexOf(".sqlite") != -1)
                dateString = fileName_.substring(fileName_.indexOf("briBackupDB_") + "briBackupDB_".length(), fileName_.indexOf(".sqlite"));
            else
                dateString = fileName_.substring(fileName_.indexOf("briBackupDB_") + "briBackupDB_".length(), fileName_.indexOf(".gz"));

            // The pattern expects 14 digits: two each for month and day, four for the year, then
            // two each for hour, minute and second.
            SimpleDateFormat inputFormat = new SimpleDateFormat("MMddyyyyHHmmss");

            date_ = inputFormat.parse(dateString);
        } catch (ParseException | IndexOutOfBoundsException e) {
            Log.e(TAG,""+e.getMessage());
        }
        // Null when parsing failed; getFilesInFolder uses that to skip the file.
        return date_;
    }

    private void startRestoreBackupActivity(RestoreFile restoreFile_){
        Intent restoreBackupIntent = new Intent(this, BackupRestoreActivity.class);
        SimpleDateFormat sdfn = new SimpleDateFormat("MMddyyyyHHmmss");
        // The name is rebuilt from the parsed timestamp instead of taken from the path, so it
        // always has the briBackupDB_ prefix and a 14-digit stamp. ".gz" is chosen when "gz"
        // appears anywhere in the path, otherwise ".sqlite".
        final String updatedFileName =  restoreFile_.filePath.contains("gz") ? String.format("briBackupDB_%s.gz", sdfn.format(restoreFile_.timeStamp)): String.format("briBackupDB_%s.sqlite", sdfn.format(restoreFile_.timeStamp));
        restoreBackupIntent.putExtra("fileName", updatedFileName);
        UserToken mUserToken = CommonDBUtils.getTokenfromDB(this, this.getBRSharedPreference(SSConstants.PREFERENCE_USERNAME, "user"));
        // Without a stored token, the token and user name extras are simply absent, and the
        // receiving screen reads null for them.
        if(mUserToken != null) {
            restoreBackupIntent.putExtra("userToken", mUserToken.cloudtoken);
            restoreBackupIntent.putExtra("userName", mUserToken.userid);
        }
        // Folder date of the backup, format 'yyyyMMdd'
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        restoreBackupIntent.putExtra("folderDate", sdf.format(restoreFile_.timeStamp));
        restoreBackupIntent.putExtra("filePath", restoreFile_.filePath);
        restoreBackupIntent.putExtra("backupType", restoreFile_.type);
        // The timestamp is passed in the same 14-digit form the file names use, and
        // BackupRestoreActivity parses it again for display.
        restoreBackupIntent.putExtra("backupTimeStamp", sdfn.format(restoreFile_.timeStamp));
        startActivity(restoreBackupIntent);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_backup, container, false);
            // Gets the main activity for access to context an other vars
            final BackupActivity mainActivity = (BackupActivity) getActivity();
            final ListView lvBackups = (ListView) rootView.findViewById(R.id.listBackups);
            TextView emptyText = (TextView)rootView.findViewById(android.R.id.empty);

            if(lvBackups != null) {

                // Builds one application label per restore file, so the array given to the adapter
                // has the same length and order as restoreFiles.
                List<String> thisApp = new ArrayList<>();
                for (RestoreFile rf: restoreFiles)
                {
                    thisApp.add(mainActivity.applicationType);
                }

                String[] strArrApp = new String[thisApp.size()];
                strArrApp = thisApp.toArray(strArrApp);
                // The adapter receives the shared static list itself, so a clicked position
                // indexes the same entry the row displays.
                final BackupRestoreListAdapter adapter = new BackupRestoreListAdapter(mainActivity, BackupActivity.restoreFiles, strArrApp, SSConstants.APP_BRI);
                lvBackups.setAdapter(adapter);
                lvBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Get the date and path to bri file
                        RestoreFile restoreFile_ = adapter.restoreFileList.get(position);
                        mainActivity.startRestoreBackupActivity(restoreFile_);
                    }
                });
                if (emptyText != null) {
                    // The ListView shows this view when the adapter has no rows, as when neither a
                    // local nor a cloud backup was found.
                    lvBackups.setEmptyView(emptyText);
                }
            }
            return rootView;
        }

    }
}
