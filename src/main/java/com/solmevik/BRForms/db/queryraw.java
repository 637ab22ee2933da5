/*
 * OrmLite-mapped class with a single private int column and a no-argument constructor.
 */
package com.solmevik.BRForms.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class queryraw{
    @DatabaseField
    private int id;

    public queryraw() {

    }
}
