/*
 * Holds one form element definition: ORMLite maps it to the Form_Def table, and Android can pass
 * it between components as a Parcelable. writeToParcel packs the fields into one Bundle under
 * string keys and writes that Bundle. The Parcel constructor, reached through CREATOR, reads the
 * Bundle back and pulls each field out by the same key. A few public fields have no DatabaseField
 * annotation, so ORMLite leaves them out, and only some of those are parcelled.
 */
package com.solmevik.BRForms.db;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Form_Def")
public class Form_Def implements Parcelable
{
    @DatabaseField(canBeNull = false)
    public int FormID;

    @DatabaseField(canBeNull = false)
    public int Version;

    @DatabaseField(canBeNull = false)
    public int elementID ;

    @DatabaseField(canBeNull = false)
    public int elementType ;

    @DatabaseField(canBeNull = false)
    public int elementOrder;

    @DatabaseField(canBeNull = true)
    public int maxCharacters;




    @DatabaseField(canBeNull = true)
    public String elementString ;

    @DatabaseField(canBeNull = true)
    public String defaultString1 ;

    @DatabaseField(canBeNull = true)
    public String defaultString2 ;

    @DatabaseField(canBeNull = true)
    public boolean defaultBoolean1 ;

    @DatabaseField(canBeNull = true)
    public boolean defaultBoolean2 ;


    @DatabaseField(canBeNull = true)
    public String defaultOther1 ;

    @DatabaseField(canBeNull = true)
    public String defaultOther2 ;

    @DatabaseField(canBeNull = true)
    public int defaultBinarySize ;

    /**
     * BYTE_ARRAY makes ORMLite store the array as a blob. defaultBinarySize is a separate column
     * and is never computed from the array's length.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte [] defaultBinary ;

    @DatabaseField(canBeNull = true)
    public String defaultDate1 ;
    @DatabaseField(canBeNull = true)
    public String defaultDate2 ;


    @DatabaseField(canBeNull = true)
    public String selectionList;

    @DatabaseField(canBeNull = true)
    public String codeReference;

    @DatabaseField(canBeNull = true)
    public String codeText;

    @DatabaseField(canBeNull = false)
    public boolean requiredField;

    /**
     * bViewed and bAnswered have no DatabaseField, so ORMLite does not persist them here, but they
     * are still parcelled.
     */
    public boolean bViewed;

    public boolean bAnswered;


    // Fields below are not stored in the database
    public boolean inTable ;
    /**
     * bViolation, inTable, defaultBinaryBase64 and index are never put in the Bundle, so a
     * parcelled copy comes back with false, null or 0 in them.
     */
    public boolean bViolation ;
    /**
     * header is not a database column, but writeToParcel carries it.
     */
    public String header ;
    public String defaultBinaryBase64 ;

    public int index ;









    /**
     * With elementID 5, elementOrder 2 and elementType 3, this gives "FormDef ElementID:5
     * elementOrder:2 elementType:3".
     */
    @Override
    public String toString() {
        String s = String.format("FormDef ElementID:%d elementOrder:%d elementType:%d",elementID,elementOrder,elementType) ;
        return s ;
    }


    /**
     * Returns 0 because the parcelled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written into a keyed Bundle instead of straight into the Parcel, so the
        // read side can take them in any order. Each key must match the one used in the Parcel
        // constructor.
        Bundle b = new Bundle() ;

        // The key here is "formID", not the field name FormID, and the constructor reads it back
        // with the same spelling.
        b.putInt("formID", FormID) ;
        b.putInt("Version", Version) ;
        b.putInt("elementID", elementID) ;
        b.putInt("elementType", elementType) ;
        b.putInt("elementOrder", elementOrder) ;
        b.putInt("maxCharacters", maxCharacters) ;
        b.putString("elementString", elementString) ;
        b.putString("defaultString1", defaultString1) ;
        b.putString("defaultString2", defaultString2) ;
        b.putString("defaultDate1", defaultDate1) ;
        b.putString("defaultDate2", defaultDate2) ;

        b.putBoolean("defaultBoolean1", defaultBoolean1) ;
        b.putBoolean("defaultBoolean2", defaultBoolean2) ;
        b.putString("defaultOther1", defaultOther1) ;
        b.putString("defaultOther2", defaultOther2) ;
        b.putInt("defaultBinarySize", defaultBinarySize) ;
        b.putByteArray("defaultBinary", defaultBinary) ;
        b.putString("selectionList", selectionList) ;
        b.putString("codeReference", codeReference) ;
        b.putString("codeText", codeText) ;

        b.putBoolean("bAnswered", bAnswered) ;
        b.putBoolean("bViewed", bViewed) ;
        b.putString("header", header) ;

        b.putBoolean("requiredField", requiredField) ;

        // The whole object becomes a single Bundle entry in the Parcel, so the constructor must
        // read exactly one Bundle.
        dest.writeBundle(b);
    }


    /**
     * Android looks up this public static CREATOR field by name to rebuild instances from a
     * Parcel. newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<Form_Def> CREATOR = new Parcelable.Creator<Form_Def>() {

        public Form_Def createFromParcel(Parcel source) {
            return new Form_Def(source);
        }

        public Form_Def[] newArray(int size) {
            return new Form_Def[size];
        }
    };

    /**
     * Leaves every field at its Java default: 0, false or null.
     */
    public Form_Def() {
    // Default constructor required by ORMLite
    }

    public Form_Def(Parcel source) {

        // Any key missing from the Bundle reads back as 0, false or null through getInt,
        // getBoolean and getString.
        Bundle b = source.readBundle();
        FormID = b.getInt("formID");
        Version = b.getInt("Version");
        elementID = b.getInt("elementID");
        elementType = b.getInt("elementType");
        elementOrder = b.getInt("elementOrder");
        maxCharacters = b.getInt("maxCharacters");
        elementString = b.getString("elementString");
        defaultString1  = b.getString("defaultString1");
        defaultString2 = b.getString("defaultString2");
        defaultDate1 = b.getString("defaultDate1");
        defaultDate2 = b.getString("defaultDate2");
        defaultBoolean1 = b.getBoolean("defaultBoolean1");
        defaultBoolean2 = b.getBoolean("defaultBoolean2");
        defaultOther1 = b.getString("defaultOther1");
        defaultOther2 = b.getString("defaultOther2");
        defaultBinarySize = b.getInt("defaultBinarySize");
        defaultBinary = b.getByteArray("defaultBinary");
        selectionList = b.getString("selectionList");
        codeReference = b.getString("codeReference");
        codeText  = b.getString("codeText");

        bAnswered  = b.getBoolean("bAnswered");
        bViewed    = b.getBoolean("bViewed");
        header     = b.getString("header");

        requiredField = b.getBoolean("requiredField") ;
    }
}
