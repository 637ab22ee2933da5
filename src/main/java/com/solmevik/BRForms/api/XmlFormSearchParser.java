/*
 * Turns a search-response XML document into a list of Inspection objects, working as the field
 * handler for the SAX callbacks in XmlParserBase. The base class calls isValidTag on each start
 * and end tag and, for accepted end tags, passes the buffered text to storeXmlData. An inspection
 * start tag creates a fresh currentElement, the child tags fill its fields, and the closing
 * inspection tag appends it to formList, which getFormList returns once parsing is done. Tag names
 * are matched case-sensitively here.
 */
package com.solmevik.BRForms.api;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XmlFormSearchParser extends XmlParserBase {
	private static String TAG = "FormSrchParser";

	//tags
	private static String kName_Response 				= "response";
	private static String kName_Error 					= "error";
	private static String kName_Element 				= "inspection";
	private static String kName_ElementList 			= "inspectionlist";
	private static String kName_StatusFlag 				= "statusflag";
	private static String kName_FormTitle 				= "formtitle";
	private static String kName_FormID 					= "formid";
	private static String kName_Version 				= "version";
	private static String kName_Title 					= "title";
	private static String kName_Identifier 				= "identifier";
	private static String kName_InspectionID 			= "inspectionid";
	private static String kName_LinkedBuildingID 		= "linkedbuildingid";
	private static String kName_LinkedBuildingName 		= "linkedbuildingname";
	private static String kName_SyncronizedDate 		= "synchronizeddate";
	private static String kName_UserID 					= "userid";
	private static String kName_StatusFlagID 			= "statusflagid";
	private static String kName_StatusFlagOutOfDate 	= "statusflagoutofdate";
	
	public int countOfParsedElements;
	private boolean databaseInTransaction = false;
	
	
	public String title = null;
	public Date startDate, endDate;
	public int downloadedFormID;
	public int downloadedVersion;
	
	// List to hold an array of Inspection objects
	private List<Inspection> formList = new ArrayList<>();
	
	/**
	 * Static, so these flags are shared by every parser instance rather than kept per parse; each
	 * is set on its start tag and cleared on its end tag.
	 */
	private static boolean isInForm = false;
	private static boolean isInElementlist = false;
	/**
	 * Receives field values, so every child tag handled in storeXmlData must come after an
	 * inspection start tag has created it.
	 */
	private Inspection currentElement;
	
	
	// Function to determine if the xml tag being parsed is valid
	@Override
	protected boolean isValidTag(String localName, boolean startHandler) {
		// Returns whether the tag's text is collected and stored; startHandler is true when called
		// from startElement and false when called from endElement.
		if (localName.equals(kName_Response) || localName.equals(kName_Error) ) {
			return true;
		} else if (localName.equals(kName_Element)) {
			// Opening an inspection starts a new object, while closing it leaves currentElement in
			// place so storeXmlData can add it to the list.
			isInForm = startHandler;
			if (isInForm) {
				currentElement = new Inspection();
			}
			return true;
		} else if  (localName.equals(kName_ElementList)) { 
			isInElementlist = startHandler;
			return true;
		} else if (localName.equals(kName_Element) || 
				localName.equals(kName_FormID) || 
				localName.equals(kName_Version) || 
				localName.equals(kName_Title) || 
				localName.equals(kName_Identifier) || 
				localName.equals(kName_InspectionID) || 
				localName.equals(kName_LinkedBuildingID) || 
				localName.equals(kName_LinkedBuildingName) || 
				localName.equals(kName_SyncronizedDate) || 
				localName.equals(kName_UserID) || 
				localName.equals(kName_FormTitle) ||
				localName.equals(kName_StatusFlag) || 
				localName.equals(kName_StatusFlagID)  || 
				localName.equals(kName_StatusFlagOutOfDate) ) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * Copies one element's text into currentElement; numeric tags go through Integer.parseInt, so
	 * non-numeric text throws NumberFormatException. Returns false for every tag, and the base
	 * class ignores the result.
	 */
	@Override
	protected boolean	storeXmlData(String elementName, String elementValue) {

		if (elementName.equals(kName_FormID)){
			// Also kept on the parser, so after several inspections these fields hold the form ID
			// and version of the last one parsed.
			this.downloadedFormID = Integer.parseInt(elementValue);
			currentElement.formID = elementValue;
		} else if (elementName.equals(kName_Version)){
			this.downloadedVersion = Integer.parseInt(elementValue);
			currentElement.formVersion = elementValue;
		} else if (elementName.equals(kName_Title)){
			currentElement.title = elementValue;
		} else if (elementName.equals(kName_StatusFlagOutOfDate)){
			// Only the exact text "true" sets the flag; "TRUE" or an empty value gives false.
			currentElement.statusFlagOutOfDate = (elementValue.equals("true")) ? true : false;
		} else if (elementName.equals(kName_StatusFlag)){
			currentElement.statusFlag = elementValue;
		} else if (elementName.equals(kName_Element)){
			formList.add(currentElement);
		} else if (elementName.equals(kName_ElementList)){
		} else if (elementName.equals(kName_InspectionID)){
			currentElement.inspectionID = Integer.parseInt(elementValue);
		} else if (elementName.equals(kName_SyncronizedDate)){
			currentElement.syncronizedDate = elementValue;
		} else if (elementName.equals(kName_UserID)){
			currentElement.userID = elementValue;
		} else if (elementName.equals(kName_FormTitle)){
			currentElement.formTitle = elementValue;
		} else if (elementName.equals(kName_Identifier)){
			currentElement.identifier = elementValue;
		} else if (elementName.equals(kName_LinkedBuildingID)){
			currentElement.linkedBuildingID = elementValue;
		} else if (elementName.equals(kName_LinkedBuildingName)){
			currentElement.linkedBuildingName = elementValue;
		} else if (elementName.equals(kName_StatusFlag)){
			currentElement.statusFlag = elementValue;
		} else if (elementName.equals(kName_StatusFlagID)){
			currentElement.statusFlagID = elementValue;
		}
		
		return false;
	}
	
	
	/**
	 * Parses a yyyy-MM-dd HH:mm:ss string: an empty string returns null, and on a ParseException
	 * the message is logged and the Date made at the start of the call, holding the current time,
	 * is returned.
	 */
	@SuppressLint("SimpleDateFormat")
	private Date parseDateFromAPIxml(String dateString){
		
		// dates are formatted as yyyy-MM-dd HH:mm:ss
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		
		try{
			if (dateString.isEmpty())
				return null;
			d = sdf.parse(dateString);
		} catch(ParseException ex){
			Log.e(TAG, ""+ex.getMessage());
		}
		return d;
	}

	
	/**
	 * Decodes with the URL-safe Base64 alphabet, where '-' and '_' take the place of '+' and '/'.
	 */
	private byte[] base64decode(String str){
		return android.util.Base64.decode(str, android.util.Base64.URL_SAFE);
	}
	
	/**
	 * Returns the parser's own list rather than a copy, so callers share its entries.
	 */
	public List<Inspection> getFormList(){
		return formList;
	}


}
