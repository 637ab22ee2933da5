/*
 * A plain holder for one inspection record; its public fields are read and written directly, and
 * it has no behaviour of its own.
 */
package com.solmevik.BRForms.api;

public class Inspection {
    public Integer inspectionID;
    public String userID;
    public String title;
    public String formID;
    public String formTitle;
    public String formVersion;
    public String statusFlag;
    public String statusFlagID;
    public boolean statusFlagOutOfDate;
    public String syncronizedDate;
    public String identifier;
    public String linkedBuildingID;
    public String linkedBuildingName;
}
