package com.solmevik.BRForms.api;

import com.solmevik.BRForms.db.FormListEntry;
import com.solmevik.BRForms.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a list of FormListEntry objects, one per form element in the form list response.
 */
public class XmlFormListParser extends XmlParserBase
{
	// Global Strings for parsing FormList XML return
	private static String kName_Response =		"response";
	private static String kName_Error = 		"error";
	private static String kName_FormList = 		"formlist";
	private static String kName_Form = 		"form";
	private static String kName_FormID = 		"formid";
	private static String kName_Version = 		"version";
	private static String kName_Title = 		"title";
	private static String kName_UpdatedDate = 	"updateddate";
	
	// bool flags that are used to track what level we are parsing at
	private static boolean isInFormlist = false;
	private static boolean isInForm = false;
	
	public int countOfParsedElements;
	/**
	 * One list per instance, so a new parser starts empty, as countOfParsedElements does.
	 */
	protected List<FormListEntry> elementList = new ArrayList<FormListEntry>();
	protected static FormListEntry currentElement;
	
	public List<FormListEntry> getElementList() {
		return elementList;
	}
	
	// Implement interfaces for calling class to use
	protected boolean isValidTag(String name, boolean isStart) {
		// when we start a tag, this is always 'true', on close of a tag, we end record... 
		boolean returnStatus = false;
		
		if (name.equals(kName_Response)) {
			returnStatus = true;
		} else if (name.equals(kName_Error)) {
			returnStatus = true;
		} else if (name.equals(kName_FormList)) {
			isInFormlist = isStart;
			returnStatus = true;
		} else if (name.equals(kName_Form)) {
			isInForm = isStart;
			returnStatus = true;
			
			if (isInForm) {
				// if we're opening a Form, then allocate our 'currentelement'
				currentElement = new FormListEntry();
			}
		} else if (name.equals(kName_FormID) || name.equals(kName_Version) ||
				   name.equals(kName_Title) || name.equals(kName_UpdatedDate)) {
			returnStatus = true;
		} else {
			returnStatus = false;
		}
		
		return returnStatus;
	}

	// Implement interfaces for calling class to use
	protected boolean storeXmlData(String name, String value) {
		// Form ID and version are kept as text here and parsed to integers later, by the form
		// definition parser.
		if (name.equals(kName_FormID)) {
			currentElement.formID = value;
		} else if (name.equals(kName_Version)) {
			currentElement.version = value;
		} else if (name.equals(kName_Title)) {
			currentElement.title = value;
		} else if (name.equals(kName_UpdatedDate)) {
			currentElement.updateddate = CommonUtils.parseDateFromString(value);
		} else if (name.equals(kName_Form)) {
			// An entry is added only when its form tag closes, so a form cut off before its
			// closing tag is never listed.
			elementList.add(currentElement);
			countOfParsedElements++;
		}
		
		return false;
	}
    
}
