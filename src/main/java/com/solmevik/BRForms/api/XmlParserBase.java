/*
 * Base SAX handler that buffers element text and hands it to subclasses: startElement clears the
 * buffer and asks isValidTag whether to collect text, characters appends while collecting, and
 * endElement checks any error element before passing accepted tags to storeXmlData.
 */
package com.solmevik.BRForms.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlParserBase extends DefaultHandler {
	
	//for sax xml parsing
	StringBuffer nodeValue = new StringBuffer();
	private String errorString;
	private static String kName_Error 					= "error";
	
	/**
	 * Static, so one flag is shared by all handler instances.
	 */
	private static boolean isStoringCharacters = false;
	public String getErrorString() {
		return errorString;
	}
	
	/**
	 * Case-insensitive, so "Error" or "ERROR" also match.
	 */
	protected boolean isTag(String chkTag, String localName) {
		if (chkTag.equalsIgnoreCase(localName)) {
			return true;
		}
		return false;
	}
	
	protected abstract boolean isValidTag(String localName, boolean startHandler);
	protected abstract boolean storeXmlData(String elementName, String elementValue);

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		nodeValue.setLength(0);
		if (isValidTag(localName, true)) {
			isStoringCharacters = true;
		} else {
			isStoringCharacters = false;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if (isTag(kName_Error, localName)) {
			isStoringCharacters = false;
			errorString = nodeValue.toString();
			// Any status text other than exactly "200 OK" throws, which ends the parse before
			// later elements are stored.
			if (!errorString.equals("200 OK")){
				throw new SAXException("Error retrieving inspection xml");
			}
		}
		if (isValidTag(localName, false)) {
			storeXmlData (localName, nodeValue.toString());
		}
		// Cleared here and at every start tag, so each value holds only the text of its own element.
		nodeValue.setLength(0);
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (isStoringCharacters) {
			nodeValue.append(new String(ch, start, length));
		}
	}
}
