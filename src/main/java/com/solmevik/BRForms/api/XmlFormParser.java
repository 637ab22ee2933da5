/*
 * Downloads a form definition and saves it locally as one Form_Def row per element, plus an
 * updated entry for the form in the form list. isValidTag tracks nesting, makes a fresh Form_Def
 * when the form opens and begins a database transaction when the element list opens. storeXmlData
 * writes form-level values into currentFormListEntry, which the caller must set before parsing. It
 * fills the current Form_Def from element tags and, on each element name, inserts that row stamped
 * with the entry's form ID and version. When it gets the element-list name, it updates or inserts
 * the form-list entry and commits everything in one transaction.
 */
package com.solmevik.BRForms.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.solmevik.BRForms.db.BRFormsDBHelper;
import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.db.Form_Def;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XmlFormParser extends XmlParserBase
{
	private static String TAG = "XmlFormParser";
	
	// Global Strings for parsing Form XML return - top level
	private static String kName_Response = 			"response";
	private static String kName_Error = 				"error";
	private static String kName_Form = 				"form";
	
	// Global Strings for parsing Form XML return - form level
	private static String kName_FormID = 				"formid";
	private static String kName_Version = 			"version";
	private static String kName_Status = 				"status";
	private static String kName_AuthorUserId = 		"authoruserid";
	private static String kName_UpdatedDate = 		"updateddate";
	private static String kName_Title = 				"title";
	private static String kName_InspectionTitleLabel= "inspectiontitlelabel";
	private static String kName_InspectionIdentifierLabel = "inspectionidentifierlabel";
	private static String kName_InspectionIdentifierPrefix = "inspectionidentifierprefix";
	
	// Static Strings for parsing Form XML return - answer level
	private static String kName_ElementList =		"elementlist";
	private static String kName_Element = 			"element";

	private static String kName_ID = 					"id";
	private static String kName_Type = 				"type";
	private static String kName_Order = 				"order";
	private static String kName_String = 				"string";
	private static String kName_CodeReference = 		"codereference";
	private static String kName_CodeText = 			"codetext";
	private static String kName_MaxCharacters = 		"maxcharacters";
	private static String kName_RequiredField =		"requirementtype";
	private static String kName_DefaultString1 = 		"defaultstring1";
	private static String kName_DefaultString2 = 		"defaultstring2";
	private static String kName_DefaultDate1 = 		"defaultdate1";
	private static String kName_DefaultDate2 = 		"defaultdate2";
	private static String kName_DefaultBoolean1 = 	"defaultboolean1";
	private static String kName_DefaultBoolean2 = 	"defaultboolean2";
	private static String kName_DefaultOther1 = 		"defaultother1";
	private static String kName_DefaultOther2 = 		"defaultother2";
	private static String kName_SelectionList = 		"selectionlist";
	private static String kName_DefaultBinarySize =	"defaultbinarysize";
	private static String kName_DefaultBinary = 		"defaultbinary";

	
	// bool flags that are used to track what level we are parsing at
	private static boolean isInForm = false;
	/**
	 * Static, so every instance of this class shares these flags.
	 */
	private static boolean isInElementlist = false;
	
	// The member variables we hand back for our caller...
	public int downloadedFormID;
	public int downloadedVersion;
	public String title;
	public Date updatedDate;
	public String inspectionTitleLabel;
	public String inspectionIdentifierLabel;
	public String inspectionIdentifierPrefix;
	/**
	 * Never assigned here: the caller supplies it, and storeXmlData writes into it while
	 * finishedFormRow reads formID and version from it.
	 */
	public FormListEntry currentFormListEntry;
	
	// member variables used privately
	private Form_Def currentElement;
	private Context context;
	private BRFormsDBHelper dbHelper;
	/**
	 * Static, so the writable database fetched once is reused by every later instance.
	 */
	private static SQLiteDatabase mDb = null;
	private boolean databaseInTransaction = false;

	public XmlFormParser(Context ctx, BRFormsDBHelper brFormsDBHelper) {
		context = ctx;
		dbHelper = brFormsDBHelper;
	}
	
	// Implement interfaces for calling class to use
	protected boolean isValidTag(String name, boolean isStart) {
		// when we start a tag, this is always 'true', on close of a tag, we end record... 
		boolean returnStatus = false;
		
		if (name.equals(kName_Response)) {
			returnStatus = true;
		} else if (name.equals(kName_Error)) {
			returnStatus = true;
		} else if (name.equals(kName_Form)) {
			// isStart is true on the opening tag and false on the closing one.
			isInForm = isStart;
			returnStatus = true;
			
			if (isInForm) {
				// if we're opening a new form tag, then allocate our 'currentElement'
				currentElement = new Form_Def();
			}
		} else if (name.equals(kName_ElementList)) {
			isInElementlist = isStart;
			returnStatus = true;
			if (isInElementlist) {
				// Only the opening tag begins the transaction; the element inserts and the
				// form-list update are then committed together when the list closes.
				startDatabaseTransaction();
			}
		} else if (name.equals(kName_Element) ||
					name.equals(kName_FormID) || name.equals(kName_Version) ||
					name.equals(kName_Status) || name.equals(kName_AuthorUserId) ||
					name.equals(kName_UpdatedDate) || name.equals(kName_Title) ||
					name.equals(kName_InspectionTitleLabel) || name.equals(kName_InspectionIdentifierLabel) ||
					name.equals(kName_InspectionIdentifierPrefix) || name.equals(kName_ID) ||
					name.equals(kName_Type) || name.equals(kName_Order) || name.equals(kName_String) ||
					name.equals(kName_CodeReference) || name.equals(kName_CodeText) ||
					name.equals(kName_MaxCharacters) || name.equals(kName_DefaultString1) ||
					name.equals(kName_DefaultString2) || name.equals(kName_DefaultDate1) ||
					name.equals(kName_DefaultDate2) || name.equals(kName_DefaultBoolean1) ||
					name.equals(kName_DefaultBoolean2) || name.equals(kName_DefaultOther1) ||
					name.equals(kName_DefaultOther2) || name.equals(kName_DefaultBinarySize) ||
					name.equals(kName_DefaultBinary) || name.equals(kName_SelectionList) ||
					name.equals(kName_RequiredField) ) {
			returnStatus = true;
		} else {
			returnStatus = false;
		}
		
		return returnStatus;
	}

	// Implement interfaces for calling class to use
	protected boolean storeXmlData(String name, String value) {
		if (name.equals(kName_FormID)) {
			// Stored only in the public field; rows take their form ID from
			// currentFormListEntry.formID instead.
			downloadedFormID = Integer.parseInt(value);
		} else if (name.equals(kName_Version)) {
			// The version is kept as text in the entry and parsed to an int later by
			// finishedFormRow. A version tag seen before the elements therefore sets the Version
			// of every element row.
			currentFormListEntry.version = value;
		} else if (name.equals(kName_Title)) {
			currentFormListEntry.title = value;
		} else if (name.equals(kName_Status)) {
			currentFormListEntry.status = value;
		} else if (name.equals(kName_AuthorUserId)) {
			currentFormListEntry.authoruserid = value;
		} else if (name.equals(kName_UpdatedDate)) {
			// An empty date gives null, and a malformed one gives the time of parsing.
			currentFormListEntry.updateddate = parseDateFromAPIxml(value);
		} else if (name.equals(kName_InspectionTitleLabel)) {
			currentFormListEntry.InspectionTitleLabel = value;
		} else if (name.equals(kName_InspectionIdentifierLabel)) {
			currentFormListEntry.InspectionIdentifierLabel = value;
		} else if (name.equals(kName_InspectionIdentifierPrefix)) {
			currentFormListEntry.InspectionIdentifierPrefix = value;
		} else if (name.equals(kName_Element)) {
			// we've got a full element in 'currentElement', store it, and start the next one afresh.
			finishedFormRow(currentElement);
			// A fresh object lets the next element start with no fields left over from this one.
			currentElement = new Form_Def();
		} else if (name.equals(kName_ElementList)) {
			// Saves the entry as an upsert: it tries an update, and when that reports failure it
			// inserts instead. This runs inside the open transaction, so the entry and the element
			// rows commit together.
			if (!dbHelper.updateSingleDatabaseRow(FormListEntry.class, currentFormListEntry)) {
				// if we failed to update it, then we've got to insert it now instead!
				dbHelper.insertSingleDatabaseRowNoAppId(FormListEntry.class, currentFormListEntry);
			}
			// The commit comes after the form-list write so that both land together.
			endDatabaseTransaction();
		} else if (name.equals(kName_ID)) {
			// Integer.parseInt throws NumberFormatException on an empty or non-numeric id, type,
			// order, max-characters or binary-size value.
			currentElement.elementID = Integer.parseInt(value);
		} else if (name.equals(kName_Type)) {
			currentElement.elementType = Integer.parseInt(value);
		} else if (name.equals(kName_Order)) {
			currentElement.elementOrder = Integer.parseInt(value);
		} else if (name.equals(kName_String)) {
			currentElement.elementString = value;
		} else if (name.equals(kName_CodeReference)) {
			currentElement.codeReference = value;
		} else if (name.equals(kName_CodeText)) {
			currentElement.codeText = value;
		} else if (name.equals(kName_MaxCharacters)) {
			currentElement.maxCharacters = Integer.parseInt(value);
		} else if (name.equals(kName_DefaultString1)) {
			currentElement.defaultString1 = value;
		} else if (name.equals(kName_DefaultString2)) {
			currentElement.defaultString2 = value;
		} else if (name.equals(kName_DefaultDate1)) {
			if ( (value != null) && (!value.isEmpty()) ) {
				currentElement.defaultDate1 = value;
			}
		} else if (name.equals(kName_DefaultDate2)) {
			if ( (value != null) && (!value.isEmpty()) ) {
				currentElement.defaultDate2 = value;
			}
		} else if (name.equals(kName_DefaultBoolean1)) {
			// The comparison is exact: only "true" gives true, so "TRUE" or "1" give false.
			currentElement.defaultBoolean1 = value.equals("true");
		} else if (name.equals(kName_DefaultBoolean2)) {
			currentElement.defaultBoolean2 = value.equals("true");
		} else if (name.equals(kName_DefaultOther1)) {
			currentElement.defaultOther1 = value;
		} else if (name.equals(kName_DefaultOther2)) {
			currentElement.defaultOther2 = value;
		} else if (name.equals(kName_DefaultBinarySize)) {
			currentElement.defaultBinarySize = Integer.parseInt(value);
		} else if (name.equals(kName_DefaultBinary)) {
			// The value is decoded with the URL-safe alphabet, where '-' and '_' replace '+' and
			// '/'.
			currentElement.defaultBinary = base64decode(value);
		} else if (name.equals(kName_SelectionList)) {
			currentElement.selectionList = value;
		} else if (name.equals(kName_RequiredField)) {
			// Unlike the boolean fields, the requirement type is true only for "1"; "true" gives
			// false here.
			currentElement.requiredField = value.equals("1");
		}

		return false;
	}

	private void finishedFormRow(Object newElement) {
		// make sure our table exists...
		if ( !dbHelper.tableExists(Form_Def.class)) {
			// The table is created on first use, so the first element of a fresh database can
			// still be stored.
			dbHelper.createTable(Form_Def.class);
		}

		// and we store our element now
		Form_Def thisForm = (Form_Def)newElement;
		// store our formID and version info, provided by our formlist request
		thisForm.FormID = Integer.parseInt(currentFormListEntry.formID);
		// Integer.parseInt throws NumberFormatException if the entry's formID or version is null
		// or not numeric, so the entry must hold both before any element closes.
		thisForm.Version = Integer.parseInt(currentFormListEntry.version);

		// add it into a standard interface data row manager from here...
		dbHelper.insertSingleDatabaseRowNoAppId(Form_Def.class, thisForm);
	}

	private void startDatabaseTransaction()
	{
		if (mDb == null){
			mDb = dbHelper.getWritableDatabase();
		}
		// If beginTransaction throws, the flag stays false and both end methods then do nothing.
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
			// Without this call endTransaction would roll back every element row and the form-list
			// write.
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
		// Each call builds a new formatter, which uses the default locale and time zone and
		// expects year-month-day, a space, then 24-hour time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date resultDate = null;
		try {
			if (dateString.isEmpty()) {
				return null;
			} else {
				resultDate = format.parse(dateString);
			}
		} catch (ParseException e) {
			Log.e(TAG, ""+e.getMessage());
			// A parse failure gives the current time rather than null, so updateddate is still
			// set.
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
