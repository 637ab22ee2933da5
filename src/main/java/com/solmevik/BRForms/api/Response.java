/*
 * Simple XML mapping of a server reply: a success attribute, a required detail element, an
 * optional building list and an optional session id.
 */
package com.solmevik.BRForms.api;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Response {
	@Attribute
	String success = "false";
	@Element
	public ResponseDetail responsedetail;
    @ElementList(required=false)
	public List<Building> buildinglist;
    @Element (required=false)
    private String jsessionid;

	public String toString() {
		String result = "success: " + success + " error: " + responsedetail.error + " errormessage: "
				+ responsedetail.errormessage;

		result += " jsessionid: " + getJsessionid();
		return result;
	}

    public String getJsessionid() {
        // Gives "" instead of null, so toString and callers can append it directly.
        return (this.jsessionid != null ? this.jsessionid : "");
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public boolean isSuccessful() {
		return success.toLowerCase().equals("true");
	}
	public boolean isBuildingList() {
		// A building list counts only when the reply also reports success.
		return (isSuccessful()) && (this.buildinglist != null);
	}
}
