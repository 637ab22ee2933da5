/*
 * Holds one restore entry: a type string, its time stamp and a file path.
 */
package com.solmevik.BRForms.util;

import java.util.Date;

public class RestoreFile {

	public RestoreFile(String type, Date time, String filePath) {
		this.type = type;
		this.timeStamp = time;
		this.filePath = filePath;
	}

	public String type;
	public String filePath;
	public Date timeStamp;
}
