/*
 * OrmLite-mapped row for one inspection. It records the form and version it was filled from, a
 * text identifier, start and sync times, soft-delete fields, and optional links to another app's
 * inspection and to a building. toString gives a short label of the id and title.
 */
package com.solmevik.BRForms.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class InspectionMainRecords{
    /**
     * Set by the database on insert, so a new object holds 0 until it is created through a DAO.
     */
    @DatabaseField(generatedId = true)
    public int InspectionNumberID;
    @DatabaseField(canBeNull = false)
    public int FormID;
    @DatabaseField(canBeNull = false)
    public String Title;
    @DatabaseField(canBeNull = false)
    public int Version;
    @DatabaseField(canBeNull = false)
    public String InspectionIdentifier;
    @DatabaseField(canBeNull = false)
    public long StartDateTime;
    @DatabaseField(canBeNull = true)
    public long SyncDateTime;
    @DatabaseField(canBeNull = true)
    public String note;
    @DatabaseField(canBeNull = true)
    public String deletedDate;
    /**
     * Soft-delete flag stored as an int, and the column defaults to 0.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int deleted;
    @DatabaseField(canBeNull = true)
    public String InspectionLinkAppID;
    @DatabaseField(canBeNull = true)
    public String InspectionLinkID;
    @DatabaseField(canBeNull = true)
    public int LinkBuildingID;
    @DatabaseField(canBeNull = true)
    public String LinkBuildingName;

    @Override
    public String toString() {
        return String.format("InspMain:%d %s", InspectionNumberID, Title);
    }
}
