/*
 * Downloads one form definition and stores it through XmlFormParser. Before the download, it
 * deletes any existing Form_Def rows for that form ID and version. OnCompletedFormTask reports the
 * start (with the entry title) and a successful end to an optional listener. After success, a
 * BRConnectActivity context is asked to fetch the completed data for the same entry, which chains
 * this task to the completed-form download. Failures are reported by matching substrings of the
 * error text, the same way as for completed forms.
 */
package com.solmevik.BRForms.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solmevik.BRForms.BRConnectActivity;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.SSConstants;
import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.Form_Def;
import com.solmevik.BRForms.db.queryraw;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FetchFormTask extends AsyncTask<String, Integer, String> {

    /**
     * onStartedFormTask fires in onPreExecute with the entry title. onCompletedFormTask fires only
     * when the result is exactly "success".
     */
    public interface OnCompletedFormTask {
        void onStartedFormTask(String formName);
        void onCompletedFormTask();
    }
    private String TAG= "FetchFormTask";
    private OnCompletedFormTask mListener;
    private XmlFormParser xmlFormParser;
    protected FormListEntry formListEntry;
    private Context context;
    private BRFormsDBHelper dbHelper=null;
    private int count=0;

    public FetchFormTask(Context context, BRFormsDBHelper dbDriver, FormListEntry entry) {
        this.context =  context;
        this.formListEntry = entry;
        this.dbHelper = dbDriver;
    }

    /**
     * Must be set before execute() for onStartedFormTask to be delivered, since onPreExecute reads
     * the listener once.
     */
    public void setOnCompletedFormTaskListener(OnCompletedFormTask listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if(mListener != null){
            mListener.onStartedFormTask(formListEntry.title);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String result="success";

        SAXParserFactory factory=SAXParserFactory.newInstance();

        try {
            try {
                // The form ID and version are inserted straight into the SQL text. This clears any
                // stored definition rows for this form ID and version before the new one is
                // parsed.
                String cmd = String.format("DELETE FROM Form_Def WHERE FormID=%s AND Version=%s;",
                        formListEntry.formID, formListEntry.version);

                this.dbHelper.queryRaw(queryraw.class, cmd);
                Log.d(this.TAG, cmd);

            }catch(SQLException e) {
                // Any SQLException from the delete is handled by creating the Form_Def table. The
                // download then continues as normal.
                dbHelper.createTable(Form_Def.class);
            }

            String session= CommonDBUtils.getSessionfromDB(this.context);

            SAXParser parser=factory.newSAXParser();
            XMLReader reader=parser.getXMLReader();

            xmlFormParser=new XmlFormParser(this.context, this.dbHelper);
            reader.setContentHandler(xmlFormParser);

            // params[0] is the server base URL. FORMGET_URL is a template filled with form ID,
            // then version.
            String apiCall = params[0] + SSConstants.FORMGET_URL;
            apiCall = String.format(apiCall, formListEntry.formID, formListEntry.version);
            Log.d("FetchFormTask", String.format("Calling api with: %s",apiCall));

            xmlFormParser.currentFormListEntry = formListEntry;

            String cookie = "JSESSIONID=" + session;
            InputStream is = CommonUtils.downloadUrl(apiCall, "Cookie",  cookie);

            InputSource source=new InputSource(is);

            reader.parse(source);
            is.close();

        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
            result = "" + e.getMessage();
        } catch (SAXException e) {
            e.printStackTrace();
            // On a parse failure the result is the parser's error string. If that is null or
            // empty, onPostExecute shows nothing.
            result = xmlFormParser.getErrorString();
        } catch (IOException e) {
            e.printStackTrace();
            result = "" + e.getMessage();
        }
        catch (Exception e) {
            result = "" + e.getMessage();
            if (result == null)
                result = "not found";
            Log.e(TAG, e.getMessage() + "");
        } finally {
            // Called on every exit path once the parser exists, whether the parse succeeded or
            // failed.
            if (xmlFormParser != null) {
                xmlFormParser.endFailedDatabaseTransaction();
            }
        }

        return result;

    }
    @Override
    protected void onPostExecute(String result) {
        if (result!=null && !result.isEmpty()) {
            if (result.equals("success")) {
                if(mListener != null){
                    mListener.onCompletedFormTask();
                }
                // Success hands the same entry to the activity so it can start the completed-form
                // download. Any other context gets only the listener callback.
                if (this.context instanceof BRConnectActivity) {
                    BRConnectActivity activity = (BRConnectActivity) this.context;
                    activity.getCompletedForm(this.formListEntry);
                }
            } else {
                // Checks run in order: invalid session leads to login, then unauthorized, then
                // invalid id, then a generic failure toast.
                if (result.contains("402 Invalid Session")) {
                    CommonUtils.login(this.context);
                }else {
                    if (result.contains("Unauthorized")) {
                        CommonUtils.makeLongToast(this.context, this.context.getResources().getText(R.string.inspection_download_unauthorized).toString());
                    } else {
                        if (result.contains("invalidid")) {
                            CommonUtils.makeLongToast(this.context, this.context.getResources().getText(R.string.inspection_download_invalid).toString());
                        } else {
                            CommonUtils.makeLongToast(this.context, this.context.getResources().getText(R.string.inspection_download_failed).toString());
                        }
                    }
                }
            }
        }
    }
}
