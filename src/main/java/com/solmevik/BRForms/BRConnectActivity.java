/*
 * Lets the user search the server's completed inspections by text and copy one into the local
 * database. search() builds the list URL from the typed text and runs SearchTask, which downloads
 * and parses the reply off the main thread, then fills the list or starts a login when the server
 * reports an invalid session. A tap goes to downloadInspection, which looks for a local form with
 * the same formID and version and calls getCompletedForm directly when one exists, or fetches the
 * form first. selectedInspection carries the tapped inspection between these steps and is cleared
 * as soon as getCompletedForm reads it. The three update methods call through the UpdateChecker
 * that the check-update menu item creates.
 */
package com.solmevik.BRForms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solmevik.BRForms.api.FetchCompletedFormTask;
import com.solmevik.BRForms.api.FetchFormTask;
import com.solmevik.BRForms.api.GetFormListTask;
import com.solmevik.BRForms.api.Inspection;
import com.solmevik.BRForms.api.XmlFormSearchParser;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.InspectionMainRecords;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;
import com.solmevik.BRForms.util.UpdateChecker;
import com.solmevik.BRForms.widgets.SearchAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Searches the completed inspections on the server and downloads the one the user taps, with its
 * form when the device lacks that form version.
 */
public class BRConnectActivity extends BRActivity {

    private static final String TAG = "BRConnectActivity";
    private EditText editSearch;
    private ListView listInspections;
    /**
     * The inspection being downloaded. getCompletedForm adds it once its form is on the device.
     */
    private Inspection selectedInspection;
    /**
     * Assigned only in onOptionsItemSelected by the check-update item; setUpdateFileName,
     * installUpdateFileFromDownloadDirectory and updateDownloadFailed all call through it.
     */
    private UpdateChecker updateChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        editSearch = (EditText) findViewById(R.id.editSearch);
        listInspections = (ListView) findViewById(android.R.id.list);
        // Before any search, or when a search finds nothing, the adapter is empty and this view
        // shows in place of the list.
        listInspections.setEmptyView(findViewById(android.R.id.empty));

        Button btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        listInspections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SearchTask builds SearchAdapter from an Inspection array, so each row's item is
                // that Inspection and the cast holds.
                downloadInspection((Inspection) parent.getItemAtPosition(position));
            }
        });
    }

    private void search() {
        // Uri.encode percent-encodes the typed text, so spaces or '&' reach the server as part of
        // the search value. An empty box appends nothing and sends the bare list URL.
        new SearchTask().execute(BRFormListActivity.getApiUrl(this) + SSConstants.INSPLIST_URL + Uri.encode(editSearch.getText().toString()));
    }

    private class SearchTask extends AsyncTask<String, Void, String> {
        /**
         * The parser is a field so that onPostExecute reads the list from the same instance that
         * doInBackground filled.
         */
        private XmlFormSearchParser parser = new XmlFormSearchParser();

        @Override
        protected void onPreExecute() {
            CommonUtils.makeShortToast(BRConnectActivity.this, getString(R.string.searching));
        }

        @Override
        protected String doInBackground(String... urls) {
            // onPostExecute tests for this exact string, so any other value counts as a failure.
            String result = "success";
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setContentHandler(parser);
                // The session id stored in the database is sent as the JSESSIONID cookie on the
                // download.
                String cookie = "JSESSIONID=" + CommonDBUtils.getSessionfromDB(BRConnectActivity.this);
                // The stream is parsed as it arrives, and the parser's callbacks collect the
                // inspections.
                reader.parse(new InputSource(CommonUtils.downloadUrl(urls[0], "Cookie", cookie)));
            } catch (SAXException e) {
                // An error element other than "200 OK" stops the parse; its text is the result.
                result = parser.getErrorString();
            } catch (Exception e) {
                // Appending "" turns a null message into "null". This branch therefore never
                // returns null, and its failures reach the generic toast.
                result = e.getMessage() + "";
                Log.e(TAG, result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // "success".equals is used because result can be null when the parser has no error
            // string. A null result then falls through to the toast without a
            // NullPointerException.
            if ("success".equals(result)) {
                List<Inspection> found = parser.getFormList();
                // The list is copied into an array for SearchAdapter. An empty result gives an
                // empty adapter, so the empty view shows.
                listInspections.setAdapter(new SearchAdapter(BRConnectActivity.this, R.layout.item_search_inspection,
                        found.toArray(new Inspection[found.size()])));
            } else if (result != null && result.contains("402 Invalid Session")) {
                // After a successful login, onActivityResult fetches the cloud token and runs this
                // search again.
                CommonUtils.login(BRConnectActivity.this);
            } else {
                CommonUtils.makeLongToast(BRConnectActivity.this, getString(R.string.search_failed));
            }
        }
    }

    private void downloadInspection(Inspection inspection) {
        // The inspection is kept in a field because, when the form is missing, it is needed again
        // only after the form fetch finishes.
        selectedInspection = inspection;

        HashMap<String, Object> filter = new HashMap<>();
        filter.put("formID", inspection.formID);
        filter.put("version", inspection.formVersion);
        // Both formID and version must match. A local copy of the same form at another version
        // does not count, and triggers a fetch.
        List<FormListEntry> forms = dbHelper.getDatabaseListMultiFilteredAnd(FormListEntry.class, filter);

        if (forms != null && !forms.isEmpty()) {
            // With several matching rows, the first one is used.
            getCompletedForm(forms.get(0));
        } else {
            // FetchFormTask calls getCompletedForm once the form is stored.
            FormListEntry form = new FormListEntry();
            form.formID = inspection.formID;
            form.version = inspection.formVersion;
            form.title = inspection.formTitle;
            new FetchFormTask(this, dbHelper, form).execute(BRFormListActivity.getApiUrl(this));
        }
    }

    /**
     * Adds the picked inspection to the device and fetches its answers. Forms fetched through the
     * form list call back here too; they have no picked inspection.
     */
    public void getCompletedForm(FormListEntry formListEntry) {
        // The field is cleared right after it is read. A second callback for the same tap
        // therefore adds no second record.
        if (selectedInspection == null) {
            return;
        }
        Inspection inspection = selectedInspection;
        selectedInspection = null;

        InspectionMainRecords record = new InspectionMainRecords();
        // formID and formVersion arrive as text. A non-numeric value throws NumberFormatException
        // here, before anything is stored.
        record.FormID = Integer.parseInt(inspection.formID);
        record.Version = Integer.parseInt(inspection.formVersion);
        record.Title = inspection.title;
        record.InspectionIdentifier = inspection.identifier;
        // Start and sync time both take this single timestamp.
        record.StartDateTime = CommonUtils.getTimeStamp();
        record.SyncDateTime = record.StartDateTime;
        record.InspectionLinkID = String.valueOf(inspection.inspectionID);
        // A null or empty building id leaves LinkBuildingID and LinkBuildingName unset.
        if (inspection.linkedBuildingID != null && !inspection.linkedBuildingID.isEmpty()) {
            record.LinkBuildingID = Integer.parseInt(inspection.linkedBuildingID);
            record.LinkBuildingName = inspection.linkedBuildingName;
        }
        // The insert must come first. It writes the generated InspectionNumberID into record, and
        // that id is passed to FetchCompletedFormTask below.
        dbHelper.insertSingleDatabaseRowNoAppId(InspectionMainRecords.class, record);

        // FetchCompletedFormTask asks the server for the entry's id: the server inspection id.
        formListEntry.id = inspection.inspectionID;
        // FetchCompletedFormTask takes a list, so the one entry is wrapped in one.
        List<FormListEntry> entries = new ArrayList<>();
        entries.add(formListEntry);
        new FetchCompletedFormTask(this, entries, record.InspectionNumberID).execute(BRFormListActivity.getApiUrl(this));
    }

    public void getAllForms(List<FormListEntry> forms) {
        // Unlike BRFormListActivity, this passes null as the listener.
        BRFormListActivity.fetchForms(this, dbHelper, forms, null);
    }

    public static String getVersion(Context context) {
        return UpdateChecker.getVersion(context);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_connect, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_download_forms:
                // This is the same form-list request as the main screen's, and the list comes back
                // through getAllForms above.
                new GetFormListTask(this).execute(BRFormListActivity.getApiUrl(this) + SSConstants.FORMLIST_URL + BRFormListActivity.getDeviceId(this));
                return true;
            case R.id.action_check_update:
                String userName = getBRSharedPreference(SSConstants.PREFERENCE_USERNAME, "user");
                // A new checker is made on each pick, using the saved user name, or "user" when
                // none is saved.
                updateChecker = new UpdateChecker(this, userName);
                updateChecker.getUpdateFileName(true, userName);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a login the cloud token is fetched and the search runs again.
        if (requestCode == SSConstants.REQUEST_CODE_LOGIN && resultCode == RESULT_OK && data != null) {
            BRFormListActivity.fetchCloudToken(this, data);
            search();
        }
    }
}
