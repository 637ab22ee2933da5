/*
 * Shows one backup's details and the inspections it contains, and copies it over the app's live
 * database when the user confirms. Extras from BackupActivity describe the backup; a cloud backup
 * is first downloaded by FetchCloudBackupFileAsyncTask, which is given this activity, while a
 * local one is shown at once. The fragment unzips a .gz file if needed and opens the file
 * read-only to fill ListInspectionContent through getFormItems. It then writes the unzipped path
 * back into filePath, which onSaveInstanceState keeps across recreation. The Restore button, after
 * a yes/no dialog, calls replaceDatabaseWithBackup, which byte-copies the file at filePath onto
 * the current database file.
 */
package com.solmevik.BRForms;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solmevik.BRForms.api.FetchCloudBackupFileAsyncTask;
import com.solmevik.BRForms.data.ListInspectionContent;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.InspectionMainRecords;
import com.solmevik.BRForms.db.queryraw;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.ExternalStorage;
import com.j256.ormlite.dao.GenericRawResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Shows the details of a single backup and restores it over the current database.
 */
public class BackupRestoreActivity extends BRActivity {
    private static final String TAG = "BackupRestoreActivity";
    // Activity vars passed from backup activity
    private String applicationType;
    private String fileName;
    private String userToken;
    private String userName;
    private String folderDate; // for cloud ----------------------------------------------
    /**
     * Starts as the local path or the downloaded file's path. An empty string marks a failed
     * download, and the fragment may swap a .gz path for its unzipped .sqlite path.
     */
    private String filePath;
    private String backupType;
    /**
     * The 14-digit MMddyyyyHHmmss stamp, parsed again by the fragment for display.
     */
    private String backupTimeStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backuprestore);
        // Setup initial screen vars
        Intent intent              = getIntent();
        applicationType            = intent.getStringExtra(SSConstants.EXTRA_APPLICATION_TYPE);
        // Backups shown here always belong to BRForms
        applicationType            = "BRForms";
        fileName                   = intent.getStringExtra("fileName");
        userToken                  = intent.getStringExtra("userToken");
        userName                   = intent.getStringExtra("userName");
        folderDate                 = intent.getStringExtra("folderDate");
        filePath                   = intent.getStringExtra("filePath");
        backupType                 = intent.getStringExtra("backupType");
        backupTimeStamp            = intent.getStringExtra("backupTimeStamp");
        // On recreation the restored fragment shows the file it showed before.
        if (savedInstanceState != null)
            filePath = savedInstanceState.getString("filePath");

        // A cloud backup is downloaded first, and the fragment is added later by setCloudFilePath
        // or cloudFetchFailed; on recreation only if no fragment was restored. A local backup
        // shows the fragment immediately, but only on first creation.
        if(backupType.equals(getResources().getString(R.string.backup_type_cloud))){
            if (getFragmentManager().findFragmentById(R.id.container) == null)
                getCloudFile();
        }else if (savedInstanceState == null) {
            this.getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving the possibly updated path lets a recreated fragment open the unzipped or
        // downloaded file instead of starting over.
        savedInstanceState.putString("filePath", filePath);
    }

    private void getCloudFile(){
        if( CommonUtils.isNetworkConnected(this) ){
            FetchCloudBackupFileAsyncTask cpt = new FetchCloudBackupFileAsyncTask(this);
            // The URL template takes the token, the user name, the rebuilt file name and the
            // yyyyMMdd folder date, in that order; the file name also goes to the task as its
            // second parameter.
            String cloudUrl = String.format(SSConstants.CLOUD_BASE_URL + SSConstants.GET_BACKUP_FILE, userToken, userName, fileName, folderDate);
            cpt.execute(cloudUrl, fileName);
        }else{
            // Offline, no fragment is added to the container, so the screen stays empty apart from
            // this toast.
            CommonUtils.makeLongToast(this, getResources().getString(R.string.no_network_available));
        }
    }

    public void setCloudFilePath(String filePath_) {
        // Uses add rather than replace because a cloud backup has no fragment in the container
        // until this point.
        this.filePath = filePath_;
        // Now show the fragment
        getFragmentManager().beginTransaction()
                .add(R.id.container, new PlaceholderFragment())
                .commit();
    }

    public void cloudFetchFailed() {
        // An empty path makes the fragment show the error text and hide the backup buttons.
        this.filePath = "";
        // Now show the fragment
        getFragmentManager().beginTransaction()
                .add(R.id.container, new PlaceholderFragment())
                .commit();
    }

    public void refreshList(){
        // Replacing the fragment makes onCreateView run again and reload the inspection list from
        // the current filePath.
        PlaceholderFragment newFragment = new PlaceholderFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, newFragment)
                .commit();
    }

    // Default Activity Functions
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_backup_restore, menu);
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
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Keys the SimpleAdapter looks up in each ITEM_DISPLAY_MAP entry; they are bound to
         * R.id.text1 and R.id.text2 in that order.
         */
        private final static String TEXT1 = "text1";
        private final static String TEXT2 = "text2";

        public PlaceholderFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Gets the main activity for access to context an other vars
            final BackupRestoreActivity mainActivity = (BackupRestoreActivity) getActivity();

            View rootView = inflater.inflate(R.layout.fragment_backuprestore, container, false);
            // IF there is an error getting the cloud file - display the text view with the error and hide the buttons
            if ( mainActivity.filePath == null || mainActivity.filePath.isEmpty() ) {
                TextView errorTV_ = (TextView) rootView.findViewById(R.id.tvError);
                if(errorTV_ != null) {
                    errorTV_.setVisibility(View.VISIBLE);
                }
                LinearLayout layoutBackupButtons_ = (LinearLayout) rootView.findViewById(R.id.llBackupButtons);
                if(layoutBackupButtons_ != null) {
                    layoutBackupButtons_.setVisibility(View.GONE);
                }
            } else {
                // The click only opens the confirmation dialog; the database copy runs only on the
                // positive button.
                Button btnRestore = (Button) rootView.findViewById(R.id.buttonRestore);

                btnRestore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Click Handler
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        mainActivity.replaceDatabaseWithBackup(mainActivity);
                                        break;

                                    // The negative button just closes the dialog and changes
                                    // nothing.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
                        String text_btn_1 = getResources().getText(android.R.string.yes).toString();
                        String text_btn_2 = getResources().getText(android.R.string.no).toString();
                        alertBuilder.setMessage(getResources().getString(R.string.overwrite_database_with_backup_confirm)).setPositiveButton(text_btn_1, dialogClickListener)
                                .setNegativeButton(text_btn_2, dialogClickListener).show();


                    }
                });

                // Scan Series Application Type
                TextView appTypeTextView = (TextView) rootView.findViewById(R.id.tvApplication);
                // Always "BRForms", as set in onCreate.
                appTypeTextView.setText(mainActivity.applicationType);

                // Date:Time
                // Update the timestamp tex view
                TextView tvBackupDateTime = (TextView) rootView.findViewById(R.id.tvBackupDateTime);
                // Format the time and date to display to the user
                SimpleDateFormat inputFormat = new SimpleDateFormat("MMddyyyyHHmmss");
                Date htmlDate = null;
                // If the stamp does not parse, the date view keeps its layout text, and the rest
                // of the screen still loads.
                try {
                    htmlDate = inputFormat.parse(mainActivity.backupTimeStamp);
                    // Make the format to display to user 2014-09-30 12:01:34
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    tvBackupDateTime.setText(sdf.format(htmlDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Backup Type
                TextView backupTypeTV = (TextView) rootView.findViewById(R.id.tvBackupType);
                backupTypeTV.setText(mainActivity.backupType);

                // Populates the listview wih the inspections from the db
                final ListView lvBuildingsList_;
                // Get the listview
                lvBuildingsList_ = (ListView) rootView.findViewById(R.id.listBackupRestoreBuildings);

                // Declared outside the try so the finally block can close the helper even when
                // unzipping, opening or querying fails.
                BRFormsDBHelper mDbHelper = null;

                if (lvBuildingsList_ != null) {
                    try {
                        // unzip if file is zipped; the restore then uses the unzipped file
                        if(mainActivity.filePath.contains(".gz")){
                            // Reassigning filePath matters because the restore copies whatever
                            // filePath points to, so the live database is later overwritten with
                            // the unzipped file rather than the compressed one.
                            mainActivity.filePath = unzipDBFile(mainActivity.filePath);
                        }
                        // Opened read-only, so previewing the backup does not write to it.
                        SQLiteDatabase db = SQLiteDatabase.openDatabase(mainActivity.filePath, null, SQLiteDatabase.OPEN_READONLY);
                        mDbHelper = BRFormsDBHelper.createBackupInspectInstance(mainActivity, db);

                        // Load up the backup db
                        getFormItems(mDbHelper);

                        String[] from = { TEXT1, TEXT2 };
                        int[] to = { R.id.text1, R.id.text2 };

                        // The adapter reads ListInspectionContent.ITEM_DISPLAY_MAP, the shared
                        // data that getFormItems has just refilled.
                        SimpleAdapter adapter = new SimpleAdapter(
                                getActivity(),
                                ListInspectionContent.ITEM_DISPLAY_MAP,
                                R.layout.item_form_list_form,
                                from,
                                to
                        );

                        // Set the adapter
                        lvBuildingsList_.setAdapter(adapter);
                    } catch (Exception e) {
                        // Unzip, open and query failures all end here; the list stays empty and
                        // the user sees a toast, but the Restore button stays available.
                        Log.e(TAG, "" + e.getMessage());
                        CommonUtils.makeLongToast(mainActivity, "Sorry.  Unable to open database.  No inspections found.");
                    } finally {
                        // Close the database
                        if (mDbHelper != null)
                            mDbHelper.close();
                    }
                }
            }
            return rootView;
        }

        /***
         * Loads list with forms
         */
        public static void getFormItems(BRFormsDBHelper mDbHelper){
            // The table check comes first so the query below targets an existing table; a failure
            // in the check or the query reaches the outer handler, which empties the list.
            try {
                if (!mDbHelper.tableExists(InspectionMainRecords.class)) {
                    mDbHelper.createTable(InspectionMainRecords.class);
                }
                // Joins each inspection to its form on both FormID and Version, keeps only rows
                // with deleted equal to '0', and orders them by StartDateTime, newest first.
                GenericRawResults<String[]> rawResults =
                        mDbHelper.queryRaw(queryraw.class,"SELECT InspectionNumberID,InspectionMainRecords.FormID,InspectionMainRecords.Version,InspectionMainRecords.Title,InspectionIdentifier,Note,LinkBuildingID,InspectionLinkID,InspectionLinkAppID,Forms.Title as FormTitle FROM InspectionMainRecords,Forms where InspectionMainRecords.FormID=Forms.FormID AND InspectionMainRecords.Version=Forms.Version AND deleted='0' order by StartDateTime Desc");
                if( rawResults != null) {
                    // Cleared here, or in the catch below when the query fails, so items from the
                    // previous backup do not remain mixed in.
                    ListInspectionContent.removeAllItems();
                    List<String[]> results = null;
                    try {
                        results = rawResults.getResults();
                        if (results.size() > 0) {
                            for (String[] r : results) {
                                // Columns are read by their position in the SELECT: 0 is the
                                // inspection number, 1 the form id, 2 the version, 3 the title, 4
                                // the identifier and 9 the form's title.
                                ListInspectionContent.FormListItem ite = new ListInspectionContent.FormListItem(Integer.parseInt(r[0]));
                                ite.formID = Integer.parseInt(r[1]);
                                ite.formVersion = Integer.parseInt(r[2]);
                                ite.formInspectionTitle = r[3];
                                ite.formInspectionIdentifier = r[4];
                                ite.formName = r[9];
                                ListInspectionContent.addItem(ite);
                            }
                        }
                    } catch (SQLException e) {
                        // A failure while reading the results is only logged; items added before
                        // it stay in the list.
                        Log.e("getFormItems", "" + e.getMessage());
                    }
                }
            } catch (SQLException e) {
                ListInspectionContent.removeAllItems();
                e.printStackTrace();
            }
        }

        /**
         * Unzips a gzipped backup next to the original and returns the path of the unzipped file.
         */
        private String unzipDBFile(String zipFile) {
            try {
                File gzipFile = new File(zipFile);
                GZIPInputStream gzipis = new GZIPInputStream(new FileInputStream(gzipFile));
                // replace swaps every "gz" in the whole path; for example, "/x/briBackupDB_01.gz"
                // becomes "/x/briBackupDB_01.sqlite".
                String unzipFilePath = zipFile.replace("gz", "sqlite");
                File unzipFile = new File(unzipFilePath);
                // An existing unzipped file is reused as it is, without comparing it to the
                // archive.
                if ( unzipFile.exists()) {
                    gzipis.close();
                    return unzipFilePath;
                }
                OutputStream os = new FileOutputStream(unzipFile);

                try {
                    // Copies in 1 KiB chunks; read returns -1 once the compressed data is
                    // exhausted.
                    byte[] buffer = new byte[1024];
                    int len;
                    while((len = gzipis.read(buffer)) != -1){
                        os.write(buffer, 0, len);
                    }
                    os.flush();

                } catch (IOException e) {
                    // A partial file would be reused as the whole backup by the next preview.
                    unzipFile.delete();
                    throw e;
                } finally {
                    try {
                        os.close();
                        gzipis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The derived path is returned even after an IOException, so a failed unzip shows up
            // as the open failing in onCreateView when no file was written.
            return zipFile.replace("gz", "sqlite");
        }

    }

    // Replaces the db in db folder with the restored one
    public void replaceDatabaseWithBackup(Context context) {
        // Declared outside the try so the finally block can close whichever channels were opened.
        FileChannel src = null;
        FileChannel dst = null;
        try {

            File sd = ExternalStorage.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Proceeds only if the external storage root is writable, although the write target is
            // the app's database path.
            if (sd.canWrite()) {
                // Path of the app's current database
                BRFormsDBHelper mDbHelper = BRFormsDBHelper.createInstance(context);
                // The live database path comes from the regular helper, not from the backup helper
                // opened for the preview.
                String  currentDBPath = mDbHelper.getDatabasePath();
                File currentDB = new File(currentDBPath);
                File backupDB = new File(filePath);
                if(backupDB.exists()) {
                    src = new FileInputStream(backupDB).getChannel();
                    // FileOutputStream truncates the current database file first, so after the
                    // copy it holds exactly the backup's bytes.
                    dst = new FileOutputStream(currentDB).getChannel();
                    // Transfers src.size() bytes into the destination starting at position 0, in a
                    // single call.
                    dst.transferFrom(src, 0, src.size());
                    CommonUtils.makeLongToast(this, getResources().getString(R.string.database_backup_restored));
                }else{
                    CommonUtils.makeShortToast(this, getResources().getString(R.string.database_does_not_exist));
                }
            }else{
                CommonUtils.makeShortToast(this, "Unable to write to data directory.");
            }
        } catch (Exception e) {
            // The exception's text is shown to the user as a long toast.
            CommonUtils.makeLongToast(this, e.toString());
        } finally {
            // Each channel is closed in its own try, so a failure closing one still lets the other
            // close.
            if(src != null){
                try {
                    src.close();
                } catch (IOException e) {
                    Log.e(TAG, "replaceDatabaseWithBackup (src): " + CommonUtils.getStackTraceString(e));
                }
            }
            if(dst != null){
                try {
                    dst.close();
                } catch (IOException e) {
                    Log.e(TAG, "replaceDatabaseWithBackup (dst): " + CommonUtils.getStackTraceString(e));
                }
            }
        }
    }
}
