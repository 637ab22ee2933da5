/*
 * Reads and writes text files on external storage. The constructor reads the storage state once
 * into two flags. A mounted state means readable and writable, a read-only mount means readable
 * only, and any other state means neither. The static write and read methods share a temp folder
 * under the external storage root and create it when needed. They report failure by logging and
 * returning false or null.
 */
package com.solmevik.BRForms.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class WriteSDCard {

	private static final String TAG = "WriteSDCard";

	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	public WriteSDCard() {
		checkExternalMedia();
	}

	/**
	 * The flags reflect the state at construction time only; a later mount change is not picked
	 * up.
	 */
	private void checkExternalMedia() {

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Can't read or write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

	}

	public boolean isExternalStorageAvailable() {
		return mExternalStorageAvailable;
	}

	public boolean isExternalStorageWritable() {
		return mExternalStorageWriteable;
	}

	/**
	 * Writes two fixed lines to myData.txt in the download folder, replacing any earlier contents.
	 */
	private void copyToSDFile(String sBody) {

		File root = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/download");
		root.mkdirs();
		File gpxfile = new File(root, "myData.txt");

		try {
			FileOutputStream f = new FileOutputStream(gpxfile);
			PrintWriter pw = new PrintWriter(f);
			pw.println("Hi , How are you");
			pw.println("Hello");
			pw.flush();
			pw.close();
			f.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i(TAG,
					"******* File not found. Did you"
							+ " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any existing file is deleted first, then the body is written with a trailing line separator.
	 * Returns true only when no IOException is thrown and the PrintWriter recorded no error.
	 */
	public static boolean writeToSDFile(String fileName, String sBody) {

		File root = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/temp");
		root.mkdirs();
		File gpxfile = new File(root, fileName);
		if (gpxfile.exists()) {
			gpxfile.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(gpxfile);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(sBody);
			pw.flush();
			pw.close();
			fos.close();
			return !pw.checkError(); // PrintWriter keeps its write errors to itself
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i(TAG,
					"******* File not found. Did you"
							+ " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the whole file from the temp folder in chunks of up to 1024 chars, using the platform
	 * default charset. Returns null when the file is missing or a read fails.
	 */
	public static String readFileFromSD(String fileName) {

		File root = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/temp");
		root.mkdirs();
		File gpxfile = new File(root, fileName);

		try {
			InputStreamReader fin = new InputStreamReader(new FileInputStream(gpxfile));
			StringBuffer resultString = new StringBuffer("");

			int ch;
			char[] buffer = new char[1024];
			while (( ch = fin.read(buffer)) != -1)   {
				// Only the ch chars actually read are appended, since the last chunk may not fill
				// the buffer.
				resultString.append(buffer, 0, ch);
			}
			fin.close();

			return resultString.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.i(TAG,
					"******* File not found. Did you"
							+ " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

}
