/*
 * Asks the server for the name of the current update file and passes it to the calling activity.
 * onPreExecute shows a blocking "searching" dialog. doInBackground downloads the reply from
 * params[0] as one string, or returns an empty string on any error. onPostExecute removes the
 * dialog and either passes on the file name, starts a login, or passes the marker "nofilefound".
 */
package com.solmevik.BRForms.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FetchCompletedFormTask extends AsyncTask<String, Void, String> {
    private String TAG="FetchCompletedForm";
    protected FormListEntry currentEntry;
    protected List<FormListEntry> formListEntries;
    /**
     * Reset to false at the start of doInBackground and set to true after each entry parses, so it
     * is true once at least one entry has been stored.
     */
    protected boolean formsDownloadedSuccessfully;
    private Context context;
    private ProgressDialog progressDialog;
    private XmlFormCompletedParser xmlFormParser;
    /**
     * Number of entries finished in this run; it is used only to compute the dialog's percentage.
     */
    private int count=0;
    protected Integer InspectionID;

    public FetchCompletedFormTask(Context context, List<FormListEntry> formListEntries, int InspectionID) {
        this.context =  context;
        this.formListEntries = formListEntries;
        this.InspectionID = InspectionID;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);

        // The list must hold at least one entry, or get(0) throws. This first entry labels the
        // dialog and is the only one that onPostExecute removes on success.
        currentEntry = formListEntries.get(0);
        progressDialog.setMessage(context.getResources().getText(R.string.downloading) + " "+ currentEntry.formID);

        // set cancelable to true - user can hit the back key to dismiss the progress dialog
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);

        // cancel(true) may interrupt the background thread mid-download, and it stops
        // onPostExecute from running, so the cancel toast is the only feedback.
        progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel the async task, and any http request in progress
                cancel(true);
                CommonUtils.makeShortToast(context, context.getResources().getText(R.string.download_cancelled).toString());
                dialog.cancel();
            }
        });
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        String result="success";

        SAXParserFactory factory=SAXParserFactory.newInstance();

        try {

            String session= CommonDBUtils.getSessionfromDB(context);

            SAXParser parser=factory.newSAXParser();
            XMLReader reader=parser.getXMLReader();

            BRFormsDBHelper dbDriver = BRFormsDBHelper.createInstance(context);
            // params[0] is the server base URL. The appended INSPGET_URL is a format template
            // whose placeholder is filled with each entry's id below.
            String urlString= params[0] + SSConstants.INSPGET_URL;
            int fileListSize = formListEntries.size();
            this.formsDownloadedSuccessfully = false;
            for(FormListEntry entry : formListEntries) {

                // Each entry gets a new parser bound to the same database helper and inspection
                // ID. The one XMLReader is pointed at it before parsing.
                xmlFormParser = new XmlFormCompletedParser(context, dbDriver,  this.InspectionID);
                reader.setContentHandler(xmlFormParser);

                String entryUrl = String.format(urlString, entry.id);
                xmlFormParser.currentFormListEntry = entry;

                String cookie = "JSESSIONID=" + session;
                InputStream is = CommonUtils.downloadUrl(entryUrl, "Cookie", cookie);

                InputSource source = new InputSource(is);

                reader.parse(source);
                // Integer percentage of entries done. For example, with 3 entries it goes 33, 66,
                // 100.
                progressDialog.setProgress(++count * 100 / fileListSize);
                this.formsDownloadedSuccessfully = true;
            }
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            result = "" + e.getMessage();
        } catch (SAXException e) {
            e.printStackTrace();
            // For a SAX failure the parser's own error string becomes the result, rather than the
            // exception message, so onPostExecute matches on that text.
            result = "" + xmlFormParser.getErrorString();
        } catch (IOException e) {
            e.printStackTrace();
            result = "" +  e.getMessage();
        }
        catch (Exception e) {
            // Any other exception yields its stack trace as text, falling back to "not found" when
            // the helper returns null.
            result = CommonUtils.getStackTraceString(e);
            if (result == null)
                result = "not found";
            Log.e(TAG, e.toString() + " " + e.getMessage());
        } finally {
            // Runs on every exit path once a parser has been built, so the parser of the last
            // entry attempted is always given endFailedDatabaseTransaction.
            if (xmlFormParser != null) {
                xmlFormParser.endFailedDatabaseTransaction();
            }
        }

        return result;
    }
    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A null or empty result, for example a SAX failure with no parser error text, shows
        // nothing at all.
        if (result!=null && !result.isEmpty()) {
            if (result.equals("success")) {

                Log.d(this.TAG, String.format("Processed %s", currentEntry.formID));
                formListEntries.remove(currentEntry);
                CommonUtils.makeShortToast(context,context.getString(R.string.downloads_successful));
            } else {
                // Substring checks are tried in order: session expiry triggers a fresh login, then
                // "Unauthorized", then "invalidid", and anything else gets the generic failure
                // toast.
                if (result.contains("402 Invalid Session")){
                    CommonUtils.login(context);
                }else {
                    if (result.contains("Unauthorized")) {
                        CommonUtils.makeLongToast(context, context.getResources().getText(R.string.inspection_download_unauthorized).toString());
                    } else {
                        if (result.contains("invalidid")) {
                            CommonUtils.makeLongToast(context, context.getResources().getText(R.string.inspection_download_invalid).toString());
                        } else {
                            CommonUtils.makeLongToast(context, context.getResources().getText(R.string.inspection_download_failed).toString());
                        }
                    }
                }
            }
        }
    }
}
