/*
 * Maps a row of the Forms table for ORMLite, one public field per column.
 */
package com.solmevik.BRForms.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Forms")
public class FormListEntry {
    @DatabaseField(canBeNull = false)
    public long ExpirationDate;
    @DatabaseField(canBeNull = false)
    public long ExpirationUses;
    @DatabaseField(canBeNull = true)
    public String InspectionIdentifierLabel;
    @DatabaseField(canBeNull = true)
    public String InspectionIdentifierPrefix;
    @DatabaseField(canBeNull = true)
    public String InspectionTitleLabel;
    @DatabaseField(canBeNull = false)
    public long LastUsedDate;
    @DatabaseField(canBeNull = true)
    public String authoruserid;
    @DatabaseField(canBeNull = false)
    public String formID;
    /**
     * Assigned by the database on insert; the other fields marked non-null must be set before
     * saving.
     */
    @DatabaseField(canBeNull = false, generatedId = true)
    public int id;
    @DatabaseField(canBeNull = true)
    public String status;
    @DatabaseField(canBeNull = false)
    public String title;
    /**
     * Uses java.util.Date, unlike the long date fields above.
     */
    @DatabaseField(canBeNull = false)
    public Date updateddate;
    @DatabaseField(canBeNull = false)
    public String version;

    /**
     * Identifies the entry in logs by form ID and version.
     */
    public String toString() {
        return String.format("Forms:%s %s", this.formID, this.version);
    }
}
