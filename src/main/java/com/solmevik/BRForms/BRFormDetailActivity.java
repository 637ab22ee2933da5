/*
 * Screen for entering an inspection's details for a form: title, identifier and an optional linked
 * building. onCreate loads the form entry by the intent's form ID and version and, when the
 * inspection ID is above 0, the existing inspection row. It then fills the views, or closes with a
 * toast when either lookup fails. Linking runs BRLinkBuildingActivity for a result whose building
 * ID and name flow through updateLinkedBuilding into the record and the views; unlinking asks for
 * confirmation and writes the cleared row. Back, Up and the start-form action go through
 * verifyFormData and saveFormData, which rebuild the record from the fields, insert or update it,
 * and return the IDs to the caller.
 */
package com.solmevik.BRForms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.InspectionMainRecords;
import com.solmevik.BRForms.util.CommonUtils;

import java.util.HashMap;
import java.util.List;

// This class will control behaviour of form detail Activity
// This class will save form details

public class BRFormDetailActivity extends BRActivity
{

    private TextView textViewFormTitle;
    private TextView textViewFormVersionAndID;

    private EditText editTextFormIdentifier;
    private TextView textViewIdentifier;
    private EditText editTextFormTitle;
    private TextView textViewBuildingName;

    private TextView textViewSelectedBuilding;
    private Button btnLinkBuilding;

    /**
     * The building currently chosen on screen, where 0 means none; populateFormRecord copies these
     * into the record.
     */
    private int linkedBuildingID = 0;
    private String linkedBuildingName = "";

    protected FormListEntry formListEntry;
    /**
     * Null for a new inspection until a building is linked or populateFormRecord creates a record.
     */
    protected InspectionMainRecords inspectionMainRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_detail);

        // Both lookups use dbHelper, which super.onCreate creates, so they must follow that call.
        formListEntry = getFormListEntry();
        inspectionMainRecord = getInspectionMainRecord();

        // If the form, or the row of an existing inspection, is not found, the screen closes
        // with a toast.
        if (formListEntry != null && (inspectionID == 0 || inspectionMainRecord != null))
        {
            textViewFormTitle = (TextView)findViewById(R.id.textViewFormName);
            textViewFormVersionAndID = (TextView)findViewById(R.id.textViewFormVersionAndID);

            textViewSelectedBuilding = (TextView)findViewById(R.id.textViewSelectedBuilding);
            btnLinkBuilding = (Button)findViewById(R.id.btnLinkBuilding);

            textViewBuildingName = (TextView)findViewById(R.id.textViewBuildingName);
            textViewIdentifier = (TextView)findViewById(R.id.textViewIdentifier);

            // The labels come from the form entry, so each form names its own title and identifier
            // fields.
            if (textViewBuildingName != null)
                textViewBuildingName.setText(formListEntry.InspectionTitleLabel);

            if (textViewIdentifier != null)
                textViewIdentifier.setText(formListEntry.InspectionIdentifierLabel);

            editTextFormTitle = (EditText) findViewById((R.id.editTextBuildingName));
            editTextFormIdentifier = (EditText) findViewById(R.id.editTextIdentifier);

            if (textViewFormTitle != null)
                textViewFormTitle.setText(formListEntry.title);
            if (textViewFormVersionAndID != null)
                textViewFormVersionAndID.setText(String.format("Form ID: %s Version: %s", formListEntry.formID, formListEntry.version));

            // Called with false, this copies an existing record's link into the fields and sets
            // the button text and listener, so it must run after the views are found.
            updateLinkedBuilding(false);

            if (editTextFormTitle != null)
            {
                //This is an existing form updating the form data
                if (inspectionID > 0)
                {
                    editTextFormTitle.setText(inspectionMainRecord.Title);
                }
            }

            if (editTextFormIdentifier != null)
            {
                // This is a new form
                if (inspectionID == 0)
                {

                    // A new inspection starts with the form's identifier prefix when the form
                    // defines one.
                    if (formListEntry.InspectionIdentifierPrefix != null && !formListEntry.InspectionIdentifierPrefix.isEmpty())
                        editTextFormIdentifier.setText(formListEntry.InspectionIdentifierPrefix);
                }
                else // This is an existing form updating the form data
                {
                    editTextFormIdentifier.setText(inspectionMainRecord.InspectionIdentifier);
                }
            }

        }
        else
        {
            // The message names whichever lookup failed, and finish closes the screen before the
            // user can act.
            CommonUtils.makeShortToast(this, formListEntry == null ? "Form not found!" : "Inspection not found!");
            finish();
        }

    }


    private int getBuildingID()
    {
        return linkedBuildingID;
    }

    private String getBuildingName()
    {
        return linkedBuildingName;
    }

    private String getInspectionTitle()
    {
        return editTextFormTitle.getText().toString();
    }

    private String getInspectionIdentifier()
    {
        return editTextFormIdentifier.getText().toString();
    }

    /**
     * Asks for confirmation and, on yes, clears the building, title and identifier on screen, in
     * the fields and on the record, then writes the row at once rather than waiting for a save.
     */
    private void unlinkBuilding()
    {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    textViewSelectedBuilding.setText("Not Linked");
                    if(btnLinkBuilding != null)
                        btnLinkBuilding.setText("Link Building");

                    editTextFormIdentifier.setText("");
                    editTextFormTitle.setText("");

                    // The title and identifier are cleared along with the link because
                    // updateLinkedBuilding may have derived them from the building ID.
                    inspectionMainRecord.LinkBuildingID = 0;
                    inspectionMainRecord.LinkBuildingName = "";
                    inspectionMainRecord.Title = "";
                    inspectionMainRecord.InspectionIdentifier = "";

                    linkedBuildingID = 0;
                    linkedBuildingName = "";

                    dbHelper.updateSingleDatabaseRow(InspectionMainRecords.class, inspectionMainRecord);

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogYesText = getResources().getText(R.string.yes).toString();
        String dialogNoText = getResources().getText(R.string.cancel).toString();
        builder.setMessage("Are you sure you would like to unlink the building?").setPositiveButton(dialogYesText, dialogClickListener)
                .setNegativeButton(dialogNoText, dialogClickListener).show();
    }




    /**
     * Looks for FormListEntry rows matching both the intent's form ID and version (0 when absent),
     * and returns the first match or null.
     */
    private FormListEntry getFormListEntry()
    {

        FormListEntry returnValue = null;


        Intent intent = getIntent();
        Integer formID = intent.getIntExtra(SSConstants.EXTRA_FORM_ID,0);
        Integer version = intent.getIntExtra(SSConstants.EXTRA_FORM_VERSION, 0);
        HashMap<String, Object> filterCriteria = new HashMap<>();
        List<FormListEntry> tempValue = null;

        filterCriteria.put("formID", formID);
        filterCriteria.put("version", version);

        tempValue = dbHelper.getDatabaseListMultiFilteredAnd(FormListEntry.class, filterCriteria);

        if (tempValue != null && !tempValue.isEmpty())
            returnValue = tempValue.get(0);

        return returnValue;
    }


    /**
     * Loads a row only when the intent's inspection ID is above 0, matching InspectionNumberID as
     * a string and returning the first row or null.
     */
    private InspectionMainRecords getInspectionMainRecord()
    {
        InspectionMainRecords returnValue = null;
        int inspectionID  = 0;

        Intent intent = getIntent();
        inspectionID = intent.getIntExtra(SSConstants.EXTRA_INSPECTION_ID, 0);

        if (inspectionID > 0)
        {
            List<InspectionMainRecords> tempValue = null;
            tempValue = dbHelper.getDatabaseListFiltered(InspectionMainRecords.class, "InspectionNumberID", String.valueOf(inspectionID));

            if (tempValue != null && !tempValue.isEmpty())
            {
                returnValue  = tempValue.get(0);
            }
        }

        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form_detail, menu);

        // The start action is shown only for a new inspection.
        if (inspectionID > 0)
            menu.removeItem(R.id.action_start_form);

        return true;
    }


    @Override
    public void onBackPressed() {
        saveAndClose();
    }


    /**
     * An existing inspection is saved only after it passes verifyFormData; otherwise a toast
     * appears and the screen stays open. A new inspection closes without saving or setting a
     * result, so nothing is inserted unless the start action is used.
     */
    private void saveAndClose(){
        if (inspectionID > 0){
            if (verifyFormData()){
                Intent intent = saveFormData();
                setResult(RESULT_OK, intent);
                finish();
            } else {
                //Show form detail validation error message
                CommonUtils.makeShortToast(this, String.format(getString(R.string.form_detail_information_not_complete),textViewBuildingName.getText(), textViewIdentifier.getText()));
            }
        } else {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed here and sent through the same save path as onBackPressed.
                saveAndClose();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        switch (id){
            case android.R.id.home:
                saveAndClose();
                return true;
            // Validates and saves for both new and existing inspections; for a new one this is the
            // path that inserts a row.
            case R.id.action_start_form:
                if (verifyFormData()){
                    Intent intent = saveFormData();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    //Show form detail validation error message
                    CommonUtils.makeShortToast(this, String.format(getString(R.string.form_detail_information_not_complete),textViewBuildingName.getText(), textViewIdentifier.getText()));
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CODE_LINK_BUILDING.
     */
    public void startBuildingLinkActivity()
    {

        Intent intent = new Intent(BRFormDetailActivity.this, BRLinkBuildingActivity.class);

        intent.putExtra(SSConstants.EXTRA_INSPECTION_ID, inspectionID);
        startActivityForResult(intent,SSConstants.REQUEST_CODE_LINK_BUILDING);

    }

    // Get the result from the building link request
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Make sure the request was successful

        if (requestCode == SSConstants.REQUEST_CODE_LINK_BUILDING) {
            if (resultCode == RESULT_OK) {
                if (data != null)
                {


                    // A missing ID extra gives 0, which updateLinkedBuilding treats as not linked.
                    linkedBuildingID = data.getIntExtra(BRLinkBuildingActivity.EXTRA_BUILDING_ID, 0);
                    linkedBuildingName = data.getStringExtra(BRLinkBuildingActivity.EXTRA_BUILDING_NAME);

                    updateLinkedBuilding(true);

                }
            }
        }
    }


    /**
     * With true, this pushes the chosen building into the record, creating the record if needed;
     * with false, it pulls the link from an existing record into the fields. Either way it then
     * refreshes the label and button and reattaches the click listener. The name is copied only
     * when the ID is above 0, so a 0 result keeps the record's previous name.
     */
    private void updateLinkedBuilding(boolean useInsectionRecord)
    {

        if (useInsectionRecord) {
            if (inspectionMainRecord == null)
                inspectionMainRecord = new InspectionMainRecords();
            inspectionMainRecord.LinkBuildingID = linkedBuildingID;
            if (inspectionMainRecord.LinkBuildingID > 0)
                inspectionMainRecord.LinkBuildingName = linkedBuildingName;
        }
        else
        {
            if (inspectionMainRecord != null)
            {
                linkedBuildingID = inspectionMainRecord.LinkBuildingID;
                linkedBuildingName = inspectionMainRecord.LinkBuildingName;
            }
        }


        if (textViewSelectedBuilding != null && inspectionMainRecord != null) {
            if (inspectionMainRecord.LinkBuildingID > 0) {

                textViewSelectedBuilding.setText(String.format("%s (%s)", inspectionMainRecord.LinkBuildingName, inspectionMainRecord.LinkBuildingID));
                if(btnLinkBuilding != null)
                    btnLinkBuilding.setText("Unlink Building");

            } else {
                textViewSelectedBuilding.setText("Not Linked");
                if(btnLinkBuilding != null)
                    btnLinkBuilding.setText("Link Building");
            }
        }

        // The listener chooses its action from the button's current text, so only exactly "Link
        // Building" starts linking and any other text unlinks.
        if(btnLinkBuilding != null)
            btnLinkBuilding.setOnClickListener(new View.OnClickListener() {


                public void onClick(View v) {
                    Button button = (Button) v;
                    if (button.getText().equals("Link Building"))
                        startBuildingLinkActivity();
                    else
                        unlinkBuilding();
                }
            });

        // When a building is linked, an empty identifier becomes the record's identifier or
        // "Building: 42" for id 42, and an empty title the record's title or "Building-42".
        if (linkedBuildingID > 0) {
            if (editTextFormIdentifier.getText() == null || editTextFormIdentifier.getText().length() <= 0) {
                String temp = inspectionMainRecord.InspectionIdentifier;
                if (temp == null || temp.isEmpty())
                    inspectionMainRecord.InspectionIdentifier = String.format("Building: %d",inspectionMainRecord.LinkBuildingID);

                editTextFormIdentifier.setText(inspectionMainRecord.InspectionIdentifier);
            } else if (editTextFormIdentifier.getText() != null && editTextFormIdentifier.getText().length() > 0) {
                // A "BLDID" marker gets the building ID appended, not replaced; for example,
                // "SITE-BLDID" with building 42 becomes "SITE-BLDID42".
                if (editTextFormIdentifier.getText().toString().contains("BLDID")) {
                    String tempI = editTextFormIdentifier.getText().toString();
                    editTextFormIdentifier.setText(String.format("%s%d", tempI, linkedBuildingID));
                }
            }
            String tempT = inspectionMainRecord.Title;
            if (tempT == null || tempT.isEmpty())
                inspectionMainRecord.Title = String.format("Building-%d",inspectionMainRecord.LinkBuildingID);

            // The title is filled only when the field is empty, so a title the user typed is kept.
            if (editTextFormTitle.getText().length() <= 0)
                editTextFormTitle.setText(inspectionMainRecord.Title);
        }
    }


    /**
     * Calls populateFormRecord first so the checks see the current field text. For example,
     * identifier "A1" with an empty title and no building fails, while building 42 passes even
     * with both fields empty.
     */
    private boolean verifyFormData(){
        boolean returnValue = false;
        populateFormRecord();

        //If the form detail is not set the form is invalid
        if (inspectionMainRecord != null)
        {
            //The identifier and title must be set, or a building must be linked,
            //else the form is invalid
            if ((inspectionMainRecord.InspectionIdentifier != null && !inspectionMainRecord.InspectionIdentifier.isEmpty() && inspectionMainRecord.Title != null && !inspectionMainRecord.Title.isEmpty())
            || inspectionMainRecord.LinkBuildingID > 0 )
                returnValue = true;
        }

        return returnValue;
    }




    /**
     * Rebuilds the record from the fields, fills an empty title or identifier from the building
     * ID, then updates or inserts the row. For example, building 7 with both fields empty gives
     * "Building-7" and "Building: 7". For a new inspection, calling populateFormRecord again
     * replaces the record that verifyFormData built with a fresh one and a new start timestamp.
     */
    private Intent saveFormData()
    {

        String tempT = null;
        String tempI = null;

        populateFormRecord();

        tempT = inspectionMainRecord.Title;
        tempI = inspectionMainRecord.InspectionIdentifier;


        if ((tempT == null || tempT.isEmpty()) && inspectionMainRecord.LinkBuildingID > 0)
            inspectionMainRecord.Title = String.format("Building-%d",inspectionMainRecord.LinkBuildingID);


        if ((tempI == null || tempI.isEmpty()) && inspectionMainRecord.LinkBuildingID > 0)
            inspectionMainRecord.InspectionIdentifier = String.format("Building: %d",inspectionMainRecord.LinkBuildingID);

        // Uses a helper created from this activity, shadowing the inherited dbHelper field.
        BRFormsDBHelper dbHelper= BRFormsDBHelper.createInstance(this);
        if (inspectionID > 0){
            dbHelper.updateSingleDatabaseRow(InspectionMainRecords.class, inspectionMainRecord);
        } else {
            //Save new form inspection
            dbHelper.insertSingleDatabaseRowNoAppId(InspectionMainRecords.class, inspectionMainRecord);
        }

        Intent intent = new Intent();
        intent.putExtra(SSConstants.EXTRA_FORM_ID, formID);
        intent.putExtra(SSConstants.EXTRA_FORM_VERSION, version);
        // The caller receives the record's InspectionNumberID as the inspection ID.
        intent.putExtra(SSConstants.EXTRA_INSPECTION_ID, inspectionMainRecord.InspectionNumberID);
        intent.putExtra(SSConstants.EXTRA_FORM_NAME, formListEntry.title);
        intent.putExtra(SSConstants.EXTRA_FORM_TITLE, inspectionMainRecord.Title );

        return intent;
    }


    /**
     * A new inspection gets a fresh record, with the current timestamp, on every call, replacing
     * any record built while linking; an existing record is overwritten in place. The form ID and
     * version are parsed from the entry's strings, and Integer.parseInt throws
     * NumberFormatException on non-numeric text.
     */
    private void populateFormRecord()
    {
        if (inspectionID == 0){
            inspectionMainRecord = new InspectionMainRecords();
            inspectionMainRecord.StartDateTime = CommonUtils.getTimeStamp();
        }

        inspectionMainRecord.FormID = Integer.parseInt(formListEntry.formID);
        inspectionMainRecord.Version = Integer.parseInt(formListEntry.version) ;
        inspectionMainRecord.InspectionIdentifier = getInspectionIdentifier();
        // The building comes from linkedBuildingID and linkedBuildingName, so a link result or an
        // unlink must update those fields before saving.
        inspectionMainRecord.LinkBuildingID = getBuildingID();
        inspectionMainRecord.LinkBuildingName = getBuildingName();

        inspectionMainRecord.Title = getInspectionTitle();
    }



}
