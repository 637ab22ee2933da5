/*
 * Simple XML mapping of a reply's detail block; count and error are required, while errormessage
 * and errorelement may be absent.
 */
package com.solmevik.BRForms.api;

import org.simpleframework.xml.Element;

public class ResponseDetail {
	@Element
	public String count;
	@Element
	public String error;
	@Element(required=false)
	public String errormessage;
    @Element(required=false)
    public String errorelement;
}
