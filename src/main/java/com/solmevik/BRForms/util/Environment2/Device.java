/*
 * Abstract storage device: subclasses supply the name, state, availability checks and directory
 * lookups, while this base class holds the mount point and size that its final getters hand back.
 * getFilesDirLow builds an app-specific folder under the mount point and creates it only when it
 * is missing and the device reports itself writeable.
 */
package com.solmevik.BRForms.util.Environment2;

import android.content.Context;

import java.io.File;

public abstract class Device {

	protected Size mSize;
	protected String mMountPoint;

	public abstract String getName();
	public abstract String getState();
	public abstract boolean isAvailable();
	public abstract boolean isWriteable();
	public abstract boolean isRemovable();
	public abstract File getPublicDirectory( String type );
	public abstract File getCacheDir(Context c);
	public abstract File getFilesDir(Context c);
	public abstract File getFilesDir(Context c, String type);
	
	/**
	 * @return the file of this device
	 */
	public final File getFile() {
		return new File( mMountPoint );
	}
	
	/**
	 * @return the total and free size of this device
	 */
	public final Size getSize() {
		return mSize;
	}
	
	/**
	 * @return the mount point
	 */
	public final String getMountPoint() {
		return mMountPoint;
	}

	protected void updateState() {
	}
	
	/**
	 * A type without a leading slash gets one, so "docs" and "/docs" both give
	 * <mount>/Android/data/<package>/docs, and a null type gives the package folder itself.
	 */
	protected File getFilesDirLow(Context c, String type) {
		if( type != null && !type.startsWith("/"))
			type = "/" + type;
		File f = new File(getMountPoint() + "/Android/data/" + c.getPackageName() + (type != null ? type : "") );
	
		if(!f.isDirectory() && isWriteable() ) {
			f.mkdirs();
		}
		return f;
	}
	
}
