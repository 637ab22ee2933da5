/*
 * Holds one answer record, identified by InspectionNumberID, ElementID and SubElementID. ORMLite
 * persists it in the Form_Insp table, and Android can pass it between components as a Parcelable.
 * Parcelling goes through one Bundle: writeToParcel puts each field under a string key, and the
 * Parcel constructor, called through CREATOR, reads them back by the same keys. Adding a field
 * therefore means adding a DatabaseField annotation and a matching key on both the write side and
 * the read side.
 */
package com.solmevik.BRForms.db;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Form_Insp")
public class Form_Insp implements Parcelable
{
    /**
     * ORMLite fills in id when a row is created, since generatedId is set. An object that has not
     * been saved yet keeps the initial 0.
     */
    @DatabaseField(generatedId = true)
    public int id = 0  ;


    // InspectionNumberId
    @DatabaseField(canBeNull = false)
    public int InspectionNumberID ;

    @DatabaseField(canBeNull = false)
    public int ElementID ;

    @DatabaseField(canBeNull = true)
    public int SubElementID ;

    @DatabaseField(canBeNull = true)
    public String entryDate ;


    @DatabaseField(canBeNull = true)
    public String AnswerString1 ;

    @DatabaseField(canBeNull = true)
    public String AnswerString2 ;

    @DatabaseField(canBeNull = true)
    public String AnswerDate1 ;

    @DatabaseField(canBeNull = true)
    public String AnswerDate2 ;

    @DatabaseField(canBeNull = true)
    public boolean AnswerBoolean1 ;

    @DatabaseField(canBeNull = true)
    public boolean AnswerBoolean2 ;


    @DatabaseField(canBeNull = true)
    public String AnswerOther1 ;

    @DatabaseField(canBeNull = true)
    public String AnswerOther2 ;

    @DatabaseField(canBeNull = true)
    public int AnswerBinarySize ;

    /**
     * Stored as a blob. AnswerBinarySize is its own column and is not worked out from the array.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    public byte [] AnswerBinary ;




    @DatabaseField(canBeNull = true)
    public String AnswerList ;

    @DatabaseField(canBeNull = true)
    public String AnswerNote ;


    /**
     * Unlike in Form_Def, bViewed and bAnswered are database columns here.
     */
    @DatabaseField(canBeNull = true)
    public boolean bViewed ;

    @DatabaseField(canBeNull = true)
    public boolean bAnswered ;




    /**
     * With InspectionNumberID 10, ElementID 4, SubElementID 0 and a null AnswerString1, this gives
     * "FormInsp:10 4 0 - null".
     */
    @Override
    public String toString() {
        String s = String.format("FormInsp:%d %d %d - %s",InspectionNumberID,ElementID,SubElementID, AnswerString1) ;
        return s ;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The keys used here must match those read in the Parcel constructor. A mismatched key
        // silently reads back as 0, false or null.
        Bundle b = new Bundle() ;

        // id is parcelled too, so a copy rebuilt from a Parcel still refers to the same database
        // row.
        b.putInt("id",id) ;
        b.putInt("InspectionNumberID", InspectionNumberID) ;
        b.putInt("ElementID", ElementID) ;
        b.putInt("SubElementID",SubElementID) ;
        b.putString("entryDate",entryDate) ;
        b.putString("AnswerString1",AnswerString1) ;
        b.putString("AnswerString2",AnswerString2) ;
        b.putString("AnswerDate1",AnswerDate1) ;
        b.putString("AnswerDate2",AnswerDate2) ;

        b.putBoolean("AnswerBoolean1",AnswerBoolean1) ;
        b.putBoolean("AnswerBoolean2",AnswerBoolean2) ;
        b.putString("AnswerOther1",AnswerOther1) ;
        b.putString("AnswerOther2",AnswerOther2) ;
        b.putInt("AnswerBinarySize",AnswerBinarySize) ;
        b.putByteArray("AnswerBinary",AnswerBinary) ;
        b.putString("AnswerList" ,AnswerList) ;
        b.putString("AnswerNote",AnswerNote) ;

        b.putBoolean("bAnswered",bAnswered) ;
        b.putBoolean("bViewed",bViewed) ;

        dest.writeBundle(b);
    }


    /**
     * Android finds this public static field by name when it unparcels. newArray returns an array
     * of nulls.
     */
    public static final Parcelable.Creator<Form_Insp> CREATOR = new Parcelable.Creator<Form_Insp>() {

        public Form_Insp createFromParcel(Parcel source) {
            return new Form_Insp(source);
        }

        public Form_Insp[] newArray(int size) {
            return new Form_Insp[size];
        }
    };

    /**
     * Leaves every field at its Java default, with id at 0.
     */
    public Form_Insp() {
        // Default constructor required by ORMLite
    }

    public Form_Insp(Parcel source) {

        // Reads the single Bundle written by writeToParcel, then takes out each field by key.
        Bundle b = source.readBundle();

        id = b.getInt("id");
        InspectionNumberID = b.getInt("InspectionNumberID");
        ElementID = b.getInt("ElementID");
        SubElementID = b.getInt("SubElementID");
        entryDate = b.getString("entryDate");

        AnswerString1 = b.getString("AnswerString1");
        AnswerString2 = b.getString("AnswerString2");
        AnswerDate1 = b.getString("AnswerDate1");
        AnswerDate2 = b.getString("AnswerDate2");
        AnswerBoolean1 = b.getBoolean("AnswerBoolean1");
        AnswerBoolean2 = b.getBoolean("AnswerBoolean2");
        AnswerOther1 = b.getString("AnswerOther1");
        AnswerOther2 = b.getString("AnswerOther2");
        AnswerBinarySize = b.getInt("AnswerBinarySize");
        AnswerBinary = b.getByteArray("AnswerBinary");
        AnswerList = b.getString("AnswerList");
        AnswerNote = b.getString("AnswerNote");
        bAnswered = b.getBoolean("bAnswered");
        bViewed = b.getBoolean("bViewed");
    }





}
