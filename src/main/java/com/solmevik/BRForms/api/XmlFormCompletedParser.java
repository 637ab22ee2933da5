/*
 * Loads an inspection's completed answers from a response into the local database, one Form_Insp
 * row per record. isValidTag tracks nesting, opens a database transaction when the record list
 * opens and gives each record a fresh Form_Insp. storeXmlData copies each tag value into either
 * the form-level public fields or the current record. On the record name it inserts that record,
 * stamped with the inspection ID from the constructor, and on the record-list name it commits
 * every insert at once. A parse that stops before the list closes leaves the transaction open
 * until endFailedDatabaseTransaction is called.
 */
package com.solmevik.BRForms.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.Form_Insp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XmlFormCompletedParser extends XmlParserBase
{
	private static String TAG = "FormCmpltdParser";
	
	// Static Strings for parsing Form XML return - top level
	private static String kName_Response =				"response";
	private static String kName_Error = 				"error";

	// Global Strings for parsing Form XML return - form level
	private static String kName_FormID = 				"formid";
	private static String kName_Title = 				"title";
	private static String kName_Version = 				"version";
	private static String kName_Identifier = 			"identifier";
	private static String kName_Note = 					"note";
	private static String kName_LinkedBuildingID = 		"linkedbuildingid";
	private static String kName_LinkedBuildingName = 	"linkedbuildingname";
	private static String kName_StartDate = 				"startdate";
	private static String kName_EndDate = 				"enddate";
	
	// Static Strings for parsing Form XML return - answer level
	private static String kName_ElementList =			"recordlist";
	private static String kName_Element = 				"record";
	private static String kName_ElementID = 				"elementid";
	private static String kName_SubElementID =			"subelementid";
	private static String kName_EntryDate =				"entrydate";
	
	private static String kName_AnswerString1 = 			"answerstring1";
	private static String kName_AnswerString2 = 			"answerstring2";
	private static String kName_AnswerDate1 = 			"answerdate1";
	private static String kName_AnswerDate2 = 			"answerdate2";
	private static String kName_AnswerBool1 = 			"answerboolean1";
	private static String kName_AnswerBool2 = 			"answerboolean2";
	private static String kName_AnswerOther1 = 			"answerother1";
	private static String kName_AnswerOther2 = 			"answerother2";
	private static String kName_AnswerList = 			"answerlist";
	private static String kName_AnswerNote =				"answernote";

	private static String kName_AnswerBinarySize = 		"answerbinarysize";
	private static String kName_AnswerBinary = 			"answerbinary";

	// bool flags that are used to track what level we are parsing at
	private static boolean isInForm = false;
	/**
	 * Both flags are static, so every instance of this class shares them; isInForm is true only
	 * between a record's opening and closing tags.
	 */
	private static boolean isInElementlist = false;
	
	// The member variables we hand back for our caller...
	public int countOfParsedElements;
	/**
	 * Set from form-level tags rather than per record; each stays at its Java default (0 or null)
	 * when its tag never arrives.
	 */
	public int downloadedFormID;
	public int downloadedVersion;
	public String title;
	public Date startDate;
	public Date endDate;
	public FormListEntry currentFormListEntry;
	
	// member variables used privately
	private Form_Insp currentElement;
	private Context context;
	private BRFormsDBHelper dbHelper;
	/**
	 * Static, so the writable database fetched by the first parse is reused by every later
	 * instance of this class.
	 */
	private static SQLiteDatabase mDb = null;
	/**
	 * Per instance, so only the parser that began the transaction will commit or roll it back.
	 */
	private boolean databaseInTransaction = false;
	/**
	 * Copied into InspectionNumberID of every record this parser inserts.
	 */
	private int InspectionID;

	public XmlFormCompletedParser(Context ctx, BRFormsDBHelper brFormsDBHelper, int inspectionID) {
		context = ctx;
		dbHelper = brFormsDBHelper;
		InspectionID = inspectionID;
	}

	// Implement interfaces for calling class to use
	protected boolean isValidTag(String name, boolean isStart) {
		// when we start a tag, this is always 'true', on close of a tag, we end record... 
		Log.d(TAG,String.format("Validating: %s",name));
		boolean returnStatus = false;

		if (name.equals(kName_Response)) {
			returnStatus = true;
		} else if (name.equals(kName_Error)) {
			returnStatus = true;
		} else if (name.equals(kName_ElementList)) {
			// isStart is true for the opening tag and false for the closing one, so the flag
			// follows the tag's extent.
			isInElementlist = isStart;
			returnStatus = true;
			if (isInElementlist) {
				// Only the opening tag begins the transaction; every record insert up to the
				// closing recordlist is then committed together by storeXmlData.
				startDatabaseTransaction();
			}
		} else if (name.equals(kName_Element)) {
			isInForm = isStart;
			returnStatus = true;

			if (isInForm) {
				// if we're opening a new element tag, then allocate our 'currentElement'
				currentElement = new Form_Insp();
				currentElement.bAnswered = true;
			}
		} else if (name.equals(kName_FormID) || name.equals(kName_Version) ||
					name.equals(kName_Title) || name.equals(kName_Identifier) ||
					name.equals(kName_Note) || name.equals(kName_LinkedBuildingID) ||
					name.equals(kName_LinkedBuildingName) || name.equals(kName_StartDate) ||
					name.equals(kName_EndDate) || name.equals(kName_ElementID) ||
					name.equals(kName_SubElementID) || name.equals(kName_EntryDate) ||
					name.equals(kName_AnswerString1) || name.equals(kName_AnswerString2) ||
					name.equals(kName_AnswerDate1) || name.equals(kName_AnswerDate2) ||
					name.equals(kName_AnswerBool1) || name.equals(kName_AnswerBool2) ||
					name.equals(kName_AnswerOther1) || name.equals(kName_AnswerOther2) ||
					name.equals(kName_AnswerList) || name.equals(kName_AnswerBinarySize) ||
					name.equals(kName_AnswerBinary) || name.equals(kName_AnswerNote)) 
		{
			returnStatus = true;
		} else {
			returnStatus = false;
		}

		return returnStatus;
	}

	// Implement interfaces for calling class to use
	protected boolean storeXmlData(String name, String value) {
		Log.d(TAG,String.format("Storing: %s-%s",name,value));
		if (name.equals(kName_FormID)) {
			downloadedFormID = Integer.parseInt(value);
		} else if (name.equals(kName_Version)) {
			downloadedVersion = Integer.parseInt(value);
		} else if (name.equals(kName_Title)) {
			title = value;
		} else if (name.equals(kName_StartDate)) {
			startDate = parseDateFromAPIxml(value);
		} else if (name.equals(kName_EndDate)) {
			endDate = parseDateFromAPIxml(value);
		} else if (name.equals(kName_EntryDate)) {
			// An empty or missing entry date leaves the field at whatever Form_Insp starts it
			// with, instead of overwriting it with an empty string.
			if ( (value != null) && (!value.isEmpty()) ) {
				currentElement.entryDate = value;
			}
		} else if (name.equals(kName_Element)) {
			// we've got a full element in 'currentElement', store it.
			finishedFormRow(currentElement);
		} else if (name.equals(kName_ElementList)) {
			// Reaching the record-list name commits all records inserted since the list opened.
			endDatabaseTransaction();
		} else if (name.equals(kName_ElementID)) {
			// Integer.parseInt throws NumberFormatException on an empty or non-numeric value.
			currentElement.ElementID = Integer.parseInt(value);
		} else if (name.equals(kName_SubElementID)) {
			currentElement.SubElementID = Integer.parseInt(value);
		} else if (name.equals(kName_AnswerString1)) {
			currentElement.AnswerString1 = value;
		} else if (name.equals(kName_AnswerString2)) {
			currentElement.AnswerString2 = value;
		} else if (name.equals(kName_AnswerDate1)) {
			if ( (value != null) && (!value.isEmpty()) ) {
				currentElement.AnswerDate1 = value;
			}
		} else if (name.equals(kName_AnswerDate2)) {
			if ( (value != null) && (!value.isEmpty()) ) {
				currentElement.AnswerDate2 = value;
			}
		} else if (name.equals(kName_AnswerBool1)) {
			// The comparison is exact and case-sensitive: "true" gives true, while "True" or "1"
			// give false.
			currentElement.AnswerBoolean1 = value.equals("true");
		} else if (name.equals(kName_AnswerBool2)) {
			currentElement.AnswerBoolean2 = value.equals("true");
		} else if (name.equals(kName_AnswerOther1)) {
			currentElement.AnswerOther1 = value;
		} else if (name.equals(kName_AnswerOther2)) {
			currentElement.AnswerOther2 = value;
		} else if (name.equals(kName_AnswerBinarySize)) {
			currentElement.AnswerBinarySize = Integer.parseInt(value);
		} else if (name.equals(kName_AnswerBinary)) {
			// The value is decoded with the URL-safe alphabet, where '-' and '_' stand in place of
			// '+' and '/'.
			currentElement.AnswerBinary = base64decode(value);
		} else if (name.equals(kName_AnswerList)) {
			currentElement.AnswerList = value;
		} else if (name.equals(kName_AnswerNote)) {
			currentElement.AnswerNote = value;
		}

		// Returns false for every name, matched or not.
		return false;
	}
    
	private void finishedFormRow(Object newElement) {
		// make sure our table exists...
		if ( !dbHelper.tableExists(Form_Insp.class)) {
			dbHelper.createTable(Form_Insp.class);
		}
			
		// Only currentElement is ever passed here, so the cast holds.
		Form_Insp myFormElement = (Form_Insp) newElement;
		
		// now pre-start this with our current InspectionID
		myFormElement.InspectionNumberID = InspectionID;
		// and we store our element now...
		// add it into a standard interface data row manager from here...
		dbHelper.insertSingleDatabaseRowNoAppId(Form_Insp.class, myFormElement);		
	}
	

	private void startDatabaseTransaction()
	{
		// The database is fetched lazily on the first list opening and kept in the static field
		// afterwards.
		if (mDb == null){
			mDb = dbHelper.getWritableDatabase();
		}
		// If beginTransaction throws, the flag stays false, so both end methods then do nothing.
		try {
			mDb.beginTransaction();
			databaseInTransaction = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void endDatabaseTransaction()
	{
		// if we've got success status, then set it...
		if (databaseInTransaction == true) {
			// Marking the transaction successful before ending it is what makes it commit; ending
			// it without this rolls every insert back.
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			databaseInTransaction = false;
		}
	}

	/**
	 * Rolls back the transaction of a parse that stopped before its list closed. The caller calls
	 * it on the parsing thread once the parse is over.
	 */
	public void endFailedDatabaseTransaction()
	{
		if (databaseInTransaction == true) {
			mDb.endTransaction();
			databaseInTransaction = false;
		}
	}
	@SuppressLint("SimpleDateFormat")
	private Date parseDateFromAPIxml(String dateString)
	{
		// A new formatter on each call uses the default locale and time zone and expects
		// year-month-day, a space, then 24-hour time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date resultDate = null;
		try {
			// An empty string gives null, so a blank start or end date clears the field.
			if (dateString.isEmpty()) {
				return null;
			} else {
				resultDate = format.parse(dateString);
			}
		} catch (ParseException e) {
			Log.e(TAG, ""+e.getMessage());
			// A value that does not match the pattern becomes the moment of parsing rather than
			// null.
			resultDate = new Date();
		}
		return resultDate;
	}

	private byte[] base64decode(String encoded) 
	{
		// Android's Base64.decode throws IllegalArgumentException on malformed input.
		byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE);
		return decoded;
	}
}
