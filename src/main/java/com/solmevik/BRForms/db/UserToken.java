/*
 * OrmLite table "usertoken" keyed by user id, holding an optional cloud token and the last login
 * time.
 */
package com.solmevik.BRForms.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "usertoken")
public class UserToken {
    @DatabaseField(id = true)
    public String userid;
    @DatabaseField(canBeNull = true)
    public String cloudtoken;
    @DatabaseField(canBeNull = false)
    public long lastlogin;
}
