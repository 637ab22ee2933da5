/*
 * SAX handler that turns a building-list XML reply into Building objects collected in
 * listBuildings, and records the text of the reply's error and errormessage elements. The parser
 * calls startElement, characters and endElement in document order. characters fills the shared
 * nodeValue buffer, and endElement uses that text to set one field of currentBuilding or one error
 * field. Tags are matched by localName ignoring case. Callers read listBuildings and getError once
 * the parse has finished.
 */
package com.solmevik.BRForms.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressLint("DefaultLocale")
public class XmlBuildingHandler extends DefaultHandler {
	/**
	 * Filled in document order: each closing building tag adds one entry, even when none of its
	 * child tags matched. Nothing here clears the list, so reusing one handler for a second parse
	 * appends to the earlier results.
	 */
	public List<Building> listBuildings = new ArrayList<Building>();

	private static final String TAG = "XmlScheduleHandler";
	/**
	 * The tag names below are lower case, but isTag ignores case, so "BuildingID" in the XML also
	 * matches "buildingid".
	 */
	private static final String kName_Error = "error";
	private static final String kName_ErrorMessage = "errormessage";
	private static final String kName_Building = "building";
	private static final String kName_Response = "response";
	private static final String kName_BuildingID = "buildingid";
	private static final String kName_Name = "name";
	private static final String kName_Address = "address";
	private static final String kName_Address2 = "address2";
	private static final String kName_Pobox = "pobox";
	private static final String kName_City = "city";
	private static final String kName_State = "state";
	private static final String kName_Zipcode = "zipcode";
	private static final String kName_Directions = "directions";
	private static final String kName_ContactFirstName = "contactfirstname";
	private static final String kName_ContactLastName = "contactlastname";
	private static final String kName_ContactMobile = "contactmobile";
	private static final String kName_ContactPhone = "contactphone";
	private static final String kName_ManagementCompany = "managementcompany";
	private static final String kName_MonitoringCompany = "monitoringcompany";
	private static final String kName_MonitoringPasscode = "monitoringpasscode";
	private static final String kName_MonitoringPhone = "monitoringphone";
	private static final String kName_Latitude = "latitude";
	private static final String kName_Longitude = "longitude";
	private static final String kName_AccountID = "accountid";
	private static final String kName_AccountName = "accountname";
	private static final String kName_Identifier = "identifier";
	private static final String kName_County = "county";
	private static final String kName_Created = "created";
	private static final String kName_Modified = "modified";
	private static final String kName_OccupancyType = "occupancytype";
	private static final String kName_HasDocuments = "hasdocuments";
	private static final String kName_ServiceDiscountID = "servicediscountid";
	private static final String kName_ServiceTaxID = "servicetaxid";
	private static final String kName_Country = "country";
	private static final String kName_Phone = "phone";
	private static final String kName_Fax = "fax";
	private static final String kName_Timezone = "timezone";
	private static final String kName_ContactMiddleInitial = "contactmiddleinitial";
	private static final String kName_ContactTitle = "contacttitle";
	private static final String kName_ContactFax = "contactfax";
	private static final String kName_ContactText = "contactext";
	private static final String kName_ContactEmail = "contactemail";
	private static final String kName_ContactPager = "contactpager";
	private static final String kName_Notes = "notes";
	private static final String kName_Website = "website";
	private static final String kName_ManagementAddress1 = "managementaddress1";
	private static final String kName_ManagementAddress2 = "managementaddress2";
	private static final String kName_ManagementPobox = "managementpobox";
	private static final String kName_ManagementCity = "managementcity";
	private static final String kName_ManagementState = "managementstate";
	private static final String kName_ManagementZipcode = "managementzipcode";
	private static final String kName_ManagementCounty = "managementcounty";
	private static final String kName_ManagementCountry = "managementcountry";
	private static final String kName_FireCodeEdition = "firecodeedition";

	/**
	 * Holds the text read since the last start or end tag; both handlers clear it, so each
	 * element's value starts empty.
	 */
	private StringBuilder nodeValue = new StringBuilder();;
	/**
	 * True from a building start tag to its end tag. Child tags reach handleNodes only while it is
	 * true, so tags outside a building are ignored unless they are error or errormessage.
	 */
	private boolean parsingABuilding = false;;
	/**
	 * The record being filled; it is replaced with a new object as soon as the previous one is
	 * added to the list.
	 */
	private Building currentBuilding;
	/**
	 * Text of the last errormessage element, whether or not it appears inside a building.
	 */
	private String errorMessage;
	/**
	 * Text of the last error element; it stays null when the reply has none.
	 */
	private String error;
	private Context context;

	public String getError() {
		return error;
	}

	public XmlBuildingHandler(Context context) {
		this.context = context;
	}

	/**
	 * Every start clears nodeValue; only building tags act further on start. Every other element is
	 * handled when it closes, using the text gathered in nodeValue. currentBuilding is null only
	 * before the first building, because endElement always prepares a fresh one.
	 */
	public void startElement(String nsUri, String localName, String qName, Attributes attr) throws SAXException {
		this.nodeValue.setLength(0);
		if (isTag(kName_Building, localName)) {
			// encountering a new building record, so make sure a
			// currentBuilding exists
			this.parsingABuilding = true;

			if (this.currentBuilding == null) {
				// The null check keeps a record already in progress, so a building start tag
				// nested inside another building continues filling the same object.
				this.currentBuilding = new Building();
			}
		}
	}

	/**
	 * Chooses by tag, in this order. A closing building tag stores the record and starts a new
	 * one. error and errormessage are captured wherever they appear, even inside a building. Any
	 * other tag inside a building goes to handleNodes. For example,
	 * <building><city>Oslo</city></building> sets city to "Oslo" when </city> closes and adds the
	 * record when </building> closes.
	 */
	public void endElement(String nsUri, String localName, String qName) throws SAXException {

		if (isTag(kName_Building, localName)) {
			// reached the end of the building portion of the XML
			this.parsingABuilding = false;

			// The object added here is not touched again, because a new Building replaces it on
			// the next line.
			this.listBuildings.add(this.currentBuilding);
			this.currentBuilding = new Building();
		} else if (isTag(kName_Error, localName)) {
			this.error = this.nodeValue.toString();
		} else if (isTag(kName_ErrorMessage, localName)) {
			this.errorMessage = this.nodeValue.toString();
		} else if (!isTag(kName_Building, localName) && this.parsingABuilding) {
			// Reached only for tags other than building, error and errormessage, and only inside a
			// building.
			handleNodes(localName);
		}

		// reset nodeValue so that we're ready for the next element's
		// characters
		this.nodeValue.setLength(0);
	}

	/**
	 * Copies the gathered text into the one Building field whose tag matches; the first matching
	 * branch wins, and unknown tags are ignored. Values are stored as raw text with no trimming or
	 * conversion, so <city> Oslo </city> gives " Oslo ".
	 */
	protected void handleNodes(String localName) {
		if (isTag(kName_BuildingID, localName)) {
			this.currentBuilding.buildingid =  this.nodeValue.toString() ;
		} else if (isTag(kName_Name, localName)) {
			this.currentBuilding.name = this.nodeValue.toString();
		} else if (isTag(kName_Address, localName)) {
			this.currentBuilding.address = this.nodeValue.toString();
		} else if (isTag(kName_BuildingID, localName)) {
			this.currentBuilding.buildingid = this.nodeValue.toString();
		} else if (isTag(kName_Address2, localName)) {
			this.currentBuilding.address2 = this.nodeValue.toString();
		} else if (isTag(kName_Pobox, localName)) {
			this.currentBuilding.pobox = this.nodeValue.toString();
		} else if (isTag(kName_City, localName)) {
			this.currentBuilding.city = this.nodeValue.toString();
		} else if (isTag(kName_State, localName)) {
			this.currentBuilding.state = this.nodeValue.toString();
		} else if (isTag(kName_Zipcode, localName)) {
			this.currentBuilding.zipcode = this.nodeValue.toString();
		} else if (isTag(kName_Directions, localName)) {
			this.currentBuilding.directions = this.nodeValue.toString();
		} else if (isTag(kName_ContactFirstName, localName)) {
			this.currentBuilding.contactfirstname = this.nodeValue.toString();
		} else if (isTag(kName_ContactLastName, localName)) {
			this.currentBuilding.contactlastname = this.nodeValue.toString();
		} else if (isTag(kName_ContactMobile, localName)) {
			this.currentBuilding.contactmobile = this.nodeValue.toString();
		} else if (isTag(kName_ContactPhone, localName)) {
			this.currentBuilding.contactphone = this.nodeValue.toString();
		} else if (isTag(kName_ManagementCompany, localName)) {
			this.currentBuilding.managementcompany = this.nodeValue.toString();
		} else if (isTag(kName_MonitoringCompany, localName)) {
			this.currentBuilding.monitoringcompany = this.nodeValue.toString();
		} else if (isTag(kName_MonitoringPasscode, localName)) {
			this.currentBuilding.monitoringpasscode = this.nodeValue.toString();
		} else if (isTag(kName_MonitoringPhone, localName)) {
			this.currentBuilding.monitoringphone = this.nodeValue.toString();
		} else if (isTag(kName_Latitude, localName)) {
			// Coordinates stay text here; this handler does not parse them into numbers.
			this.currentBuilding.latitude = this.nodeValue.toString();
		} else if (isTag(kName_Longitude, localName)) {
			this.currentBuilding.longitude = this.nodeValue.toString();
		} else if (isTag(kName_AccountID, localName)) {
			this.currentBuilding.accountid = this.nodeValue.toString();
		} else if (isTag(kName_AccountName, localName)) {
			this.currentBuilding.accountname = this.nodeValue.toString();
		} else if (isTag(kName_Identifier, localName)) {
			this.currentBuilding.identifier = this.nodeValue.toString();
		} else if (isTag(kName_County, localName)) {
			this.currentBuilding.county = this.nodeValue.toString();
		} else if (isTag(kName_ServiceDiscountID, localName)) {
			this.currentBuilding.servicediscountid = this.nodeValue.toString();
		} else if (isTag(kName_ServiceTaxID, localName)) {
			this.currentBuilding.servicetaxid = this.nodeValue.toString();
		} else if (isTag(kName_Country, localName)) {
			this.currentBuilding.country = this.nodeValue.toString();
		} else if (isTag(kName_Created, localName)) {
			this.currentBuilding.created = this.nodeValue.toString();
		} else if (isTag(kName_Modified, localName)) {
			this.currentBuilding.modified = this.nodeValue.toString();
		} else if (isTag(kName_HasDocuments, localName)) {
			// Kept as the text the server sent, not converted to a boolean.
			this.currentBuilding.hasdocuments = this.nodeValue.toString();
		} else if (isTag(kName_OccupancyType, localName)) {
			this.currentBuilding.occupancytype = this.nodeValue.toString();
		} else if (isTag(kName_Phone, localName)) {
			this.currentBuilding.phone = this.nodeValue.toString();
		} else if (isTag(kName_Fax, localName)) {
			this.currentBuilding.fax = this.nodeValue.toString();
		} else if (isTag(kName_Timezone, localName)) {
			this.currentBuilding.timezone = this.nodeValue.toString();
		} else if (isTag(kName_ContactMiddleInitial, localName)) {
			this.currentBuilding.contactmiddleinitial = this.nodeValue.toString();
		} else if (isTag(kName_ContactTitle, localName)) {
			this.currentBuilding.contacttitle = this.nodeValue.toString();
		} else if (isTag(kName_ContactFax, localName)) {
			this.currentBuilding.contactfax = this.nodeValue.toString();
		} else if (isTag(kName_ContactText, localName)) {
			this.currentBuilding.contactext = this.nodeValue.toString();
		} else if (isTag(kName_ContactEmail, localName)) {
			this.currentBuilding.contactemail = this.nodeValue.toString();
		} else if (isTag(kName_ContactPager, localName)) {
			this.currentBuilding.contactpager = this.nodeValue.toString();
		} else if (isTag(kName_Notes, localName)) {
			this.currentBuilding.notes = this.nodeValue.toString();
		} else if (isTag(kName_Website, localName)) {
			this.currentBuilding.website = this.nodeValue.toString();
		} else if (isTag(kName_ManagementAddress1, localName)) {
			this.currentBuilding.managementaddress1 = this.nodeValue.toString();
		} else if (isTag(kName_ManagementAddress2, localName)) {
			this.currentBuilding.managementaddress2 = this.nodeValue.toString();
		} else if (isTag(kName_ManagementPobox, localName)) {
			this.currentBuilding.managementpobox = this.nodeValue.toString();
		} else if (isTag(kName_ManagementCity, localName)) {
			this.currentBuilding.managementcity = this.nodeValue.toString();
		} else if (isTag(kName_ManagementState, localName)) {
			this.currentBuilding.managementstate = this.nodeValue.toString();
		} else if (isTag(kName_ManagementZipcode, localName)) {
			this.currentBuilding.managementzipcode = this.nodeValue.toString();
		} else if (isTag(kName_ManagementCounty, localName)) {
			this.currentBuilding.managementcounty = this.nodeValue.toString();
		} else if (isTag(kName_ManagementCountry, localName)) {
			this.currentBuilding.managementcountry = this.nodeValue.toString();
		} else if (isTag(kName_FireCodeEdition, localName)) {
			this.currentBuilding.firecodeedition = this.nodeValue.toString();
		}
	}

	/**
	 * SAX may split one element's text across several calls, so each chunk is appended rather than
	 * replacing the buffer; entity references such as &amp; arrive already resolved.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		this.nodeValue.append(new String(ch, start, length));
	}

	// compare strings with case-in-sensitivity
	private boolean isTag(String ref, String local) {
		boolean result = false;

		// compareToIgnoreCase returns 0 only for strings that are equal ignoring case, so
		// "Building" and "BUILDING" match "building" while "buildings" does not.
		result = (local.compareToIgnoreCase(ref) == 0) ? true : false;
		return result;
	}

	// decode the base64 encoded property and return an array of bytes
	private byte[] convertToByteArray(String theNodeValue) {
		byte[] decoded = null;

		if (theNodeValue != null) {
			// Uses the URL-safe Base64 alphabet, with '-' and '_' in place of '+' and '/'.
			// Android's decoder throws IllegalArgumentException on malformed input, and a null
			// input returns null without decoding.
			decoded = Base64.decode(theNodeValue, Base64.URL_SAFE);
		}

		return decoded;
	}
}
