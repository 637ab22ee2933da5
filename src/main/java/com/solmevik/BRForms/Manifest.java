/*
 * Holds the custom permission string for the scanner result receiver.
 */
package com.solmevik.BRForms;

public final class Manifest {
	public static final class permission {
		public static final String SCANNER_RESULT_RECEIVER = "com.solmevik.BRForms.permission.SCANNER_RESULT_RECEIVER";
	}
}
