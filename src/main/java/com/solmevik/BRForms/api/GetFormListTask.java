/*
 * Downloads a form list in the background, parses it as XML with XmlFormListParser and passes the
 * parsed elements to the activity that started the task. onPreExecute shows a cancellable progress
 * dialog. doInBackground reads the session id from the database, sends it as a JSESSIONID cookie,
 * and returns either "success" or an error text. onPostExecute closes the dialog and chooses the
 * outcome from that text. The parser field is shared between the background step and the UI step,
 * so onPostExecute reads the list that the background parse filled.
 */
package com.solmevik.BRForms.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.solmevik.BRForms.BRConnectActivity;
import com.solmevik.BRForms.BRFormListActivity;
import com.solmevik.BRForms.R;
import com.solmevik.BRForms.util.CommonDBUtils;
import com.solmevik.BRForms.util.CommonUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GetFormListTask extends AsyncTask<String, Void, String> {
    private String TAG = "GetFormListTask";
    /**
     * Must be able to show dialogs and toasts; its concrete activity type decides which
     * getAllForms receives the parsed list.
     */
    private Context context;
    private ProgressDialog pd;
    /**
     * Assigned in doInBackground just before parsing and read again in onPostExecute when the
     * result is "success".
     */
    XmlFormListParser xmlFormListParser;

    public GetFormListTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(context);
        pd.setTitle("Form List");
        pd.setMessage(context.getResources().getText(R.string.downloading).toString() + " form list");

        pd.setCancelable(true);
        pd.setIndeterminate(true);
        // Cancel stops the task with interruption allowed, so AsyncTask skips onPostExecute and no
        // list reaches the activity; the toast tells the user instead.
        pd.setButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancel(true);
                CommonUtils.makeShortToast(context,
                        context.getResources().getText(R.string.download_cancelled).toString());
                dialog.cancel();
            }
        });

        pd.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        // Stays "success" only when the session lookup, download and parse all finish without an
        // exception; onPostExecute compares against this exact text.
        String success = "success";

        // setup the xml parser
        SAXParserFactory saxPF = SAXParserFactory.newInstance();

        try {
            // The stored session id goes back to the server as a cookie, so an expired session
            // comes back as a server error, which is handled in onPostExecute.
            String jSessionID = CommonDBUtils.getSessionfromDB(context);

            SAXParser saxParser = saxPF.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlFormListParser = new XmlFormListParser();
            xmlReader.setContentHandler(xmlFormListParser);
            // Emptied before parsing so the list holds only elements from this response.
            xmlFormListParser.getElementList().clear();


            // Only the first argument is used as the URL; any extra arguments are ignored.
            String url = urls[0];
            Log.v(TAG, String.format("Calling api with: %s", url));
            InputSource is = new InputSource(CommonUtils.downloadUrl(url, "Cookie", "JSESSIONID="+jSessionID));
            xmlReader.parse(is);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            success = "" + e.getMessage();
        } catch (SAXException e) {
            e.printStackTrace();
            // A SAX failure returns the parser's own collected error text rather than the
            // exception message, so the server's wording can drive the branch chosen in
            // onPostExecute.
            success = xmlFormListParser.getErrorString();
        } catch (IOException e) {
            e.printStackTrace();
            success = "" + e.getMessage();
        } catch (Exception e) {
            // Concatenating "" turns a null message into the text "null".
            String errorMsg = e.getMessage() + "";

            success = (errorMsg != null ? errorMsg : "not found");

            Log.e(TAG, e.getMessage() + "");
        }
        // A ParserConfigurationException or IOException gives its message, which reaches the
        // failure toast like any other.
        return success;
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog closes before any result handling, including the silent return just below.
        if (pd != null) {
            pd.dismiss();
        }

        // A null or empty error text ends the task with no toast and no callback.
        if (result == null || result.isEmpty()) {
            return;
        }
        // Only an exact "success" counts as success; every other text is tested below by substring
        // in order, so a text containing both "402 Invalid Session" and "Unauthorized" goes to
        // login.
        if (result.equals("success")) {
            // log the number of xml records returned by parsing
            Log.d(TAG, String.format("Found %d records", xmlFormListParser.getElementList().size()));
            if (xmlFormListParser.getElementList().size() > 0)
            {
                // Only these two activity types receive the list; with any other context a
                // non-empty list is dropped without a message.
                if (context instanceof BRFormListActivity) {
                    ((BRFormListActivity) context).getAllForms(xmlFormListParser.getElementList());
                } else if (context instanceof BRConnectActivity) {
                    ((BRConnectActivity) context).getAllForms(xmlFormListParser.getElementList());
                }

            }
            else
                CommonUtils.makeShortToast(context, "No new forms available.");

        } else if (result.contains("402 Invalid Session")) {
            // An invalid session sends the user to log in again instead of showing a toast.
            CommonUtils.login(context);
        } else if (result.contains("Unauthorized")) {
            CommonUtils.makeLongToast(context,
                    context.getResources().getText(R.string.inspection_download_unauthorized).toString());
        } else if (result.contains("invalidid")) {
            CommonUtils.makeLongToast(context,
                    context.getResources().getText(R.string.inspection_download_invalid).toString());
        } else {
            // Any text that none of the substrings above match shows the generic failure toast.
            CommonUtils.makeLongToast(context,
                    context.getResources().getText(R.string.inspection_download_failed).toString());
        }
    }
}
