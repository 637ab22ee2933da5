/*
 * Holds one building record as plain string fields: account, address, contact, monitoring and
 * management details. The Simple XML framework fills these fields from elements of the same name,
 * and any element may be missing, leaving its field null. The class is Parcelable so a Building
 * can pass between Android components: writeToParcel and the private Parcel constructor write and
 * read the same fields in the same order, and CREATOR ties them together. Two local flags,
 * selected and exists, sit outside the XML and parcel data. Equality and hashing use buildingid
 * alone, and latitude and longitude are kept as text and parsed on demand.
 */
package com.solmevik.BRForms.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Element;

public class Building implements Parcelable {

    /**
     * required = false lets deserialization succeed when this element is absent, leaving the field
     * null; the same holds for every field below. orgid is read from XML but is not part of the
     * parcel, so a Building rebuilt from a parcel has it null.
     */
    @Element(required = false)
    public String orgid;
    @Element(required = false)
    public String buildingid;
    @Element(required = false)
    public String accountid;
    @Element(required = false)
    public String accountname;
    @Element(required = false)
    public String name;
    @Element(required = false)
    public String identifier;
    @Element(required = false)
    public String address;
    @Element(required = false)
    public String address2;
    @Element(required = false)
    public String pobox;
    @Element(required = false)
    public String city;
    @Element(required = false)
    public String state;
    @Element(required = false)
    public String zipcode;
    @Element(required = false)
    public String county;
    @Element(required = false)
    public String servicediscountid;
    @Element(required = false)
    public String servicetaxid;
    @Element(required = false)
    public String country;
    @Element(required = false)
    public String created;
    /**
     * Like orgid, modified is left out of the parcel and comes back null after unparceling.
     */
    @Element(required = false)
    public String modified;
    /**
     * Kept as text even where the value is a flag or a number, as are latitude and longitude
     * below.
     */
    @Element(required = false)
    public String hasdocuments;
    /**
     * Stored as a string; getLatitude and getLongitude parse it on every call.
     */
    @Element(required = false)
    public String latitude;
    @Element(required = false)
    public String longitude;
    @Element(required = false)
    public String occupancytype;
    @Element(required = false)
    public String directions;
    @Element(required = false)
    public String phone;
    @Element(required = false)
    public String fax;
    @Element(required = false)
    public String timezone;
    @Element(required = false)
    public String contactfirstname;
    @Element(required = false)
    public String contactlastname;
    @Element(required = false)
    public String contactmiddleinitial;
    @Element(required = false)
    public String contacttitle;
    @Element(required = false)
    public String contactphone;
    @Element(required = false)
    public String contactfax;
    @Element(required = false)
    public String contactext;
    @Element(required = false)
    public String contactemail;
    @Element(required = false)
    public String contactmobile;
    @Element(required = false)
    public String contactpager;
    @Element(required = false)
    public String notes;
    @Element(required = false)
    public String website;
    @Element(required = false)
    public String monitoringcompany;
    @Element(required = false)
    public String monitoringpasscode;
    @Element(required = false)
    public String monitoringphone;
    @Element(required = false)
    public String managementcompany;
    @Element(required = false)
    public String managementaddress1;
    @Element(required = false)
    public String managementaddress2;
    @Element(required = false)
    public String managementpobox;
    @Element(required = false)
    public String managementcity;
    @Element(required = false)
    public String managementstate;
    @Element(required = false)
    public String managementzipcode;
    @Element(required = false)
    public String managementcounty;
    @Element(required = false)
    public String managementcountry;
    @Element(required = false)
    public String firecodeedition;

    private boolean selected = false;
    private boolean exists = false;

    /**
     * The XML framework needs a no-argument constructor to create an instance before it fills the
     * fields.
     */
    public Building()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with buildingid.
     * Parcel strings carry no names, so adding, removing or reordering a field on one side but not
     * the other shifts every later value into the wrong field. orgid and modified are not read,
     * matching their absence from writeToParcel.
     */
    private Building(Parcel in) {
        buildingid = in.readString();
        accountid = in.readString();
        accountname = in.readString();
        name = in.readString();
        identifier = in.readString();
        address = in.readString();
        address2 = in.readString();
        pobox = in.readString();
        city = in.readString();
        state = in.readString();
        zipcode = in.readString();
        county = in.readString();
        servicediscountid = in.readString();
        servicetaxid = in.readString();
        country = in.readString();
        created = in.readString();
        hasdocuments = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        occupancytype = in.readString();
        directions = in.readString();
        phone = in.readString();
        fax = in.readString();
        timezone = in.readString();
        contactfirstname = in.readString();
        contactlastname = in.readString();
        contactmiddleinitial = in.readString();
        contacttitle = in.readString();
        contactphone = in.readString();
        contactfax = in.readString();
        contactext = in.readString();
        contactemail = in.readString();
        contactmobile = in.readString();
        contactpager = in.readString();
        notes = in.readString();
        website = in.readString();
        monitoringcompany = in.readString();
        monitoringpasscode = in.readString();
        monitoringphone = in.readString();
        managementcompany = in.readString();
        managementaddress1 = in.readString();
        managementaddress2 = in.readString();
        managementpobox = in.readString();
        managementcity = in.readString();
        managementstate = in.readString();
        managementzipcode = in.readString();
        managementcounty = in.readString();
        managementcountry = in.readString();
        firecodeedition = in.readString();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Double.parseDouble throws NumberFormatException for text that is not a number and
     * NullPointerException when the element was absent; for example, "45.5" yields 45.5.
     */
    public double getLatitude() {
        return Double.parseDouble(latitude);

    }
    public double getLongitude() {
        return Double.parseDouble(longitude);
    }

    /**
     * This is the same id that equals and hashCode compare.
     */
    public String getId() {
        return buildingid;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the contract with the Parcel constructor, so the two lists must be
        // kept in step.
        parcel.writeString(buildingid);
        parcel.writeString(accountid);
        parcel.writeString(accountname);
        parcel.writeString(name);
        parcel.writeString(identifier);
        parcel.writeString(address);
        parcel.writeString(address2);
        parcel.writeString(pobox);
        parcel.writeString(city);
        parcel.writeString(state);
        parcel.writeString(zipcode);
        parcel.writeString(county);
        parcel.writeString(servicediscountid);
        parcel.writeString(servicetaxid);
        parcel.writeString(country);
        parcel.writeString(created);
        parcel.writeString(hasdocuments);
        parcel.writeString(latitude);
        parcel.writeString(longitude);
        parcel.writeString(occupancytype);
        parcel.writeString(directions);
        parcel.writeString(phone);
        parcel.writeString(fax);
        parcel.writeString(timezone);
        parcel.writeString(contactfirstname);
        parcel.writeString(contactlastname);
        parcel.writeString(contactmiddleinitial);
        parcel.writeString(contacttitle);
        parcel.writeString(contactphone);
        parcel.writeString(contactfax);
        parcel.writeString(contactext);
        parcel.writeString(contactemail);
        parcel.writeString(contactmobile);
        parcel.writeString(contactpager);
        parcel.writeString(notes);
        parcel.writeString(website);
        parcel.writeString(monitoringcompany);
        parcel.writeString(monitoringpasscode);
        parcel.writeString(monitoringphone);
        parcel.writeString(managementcompany);
        parcel.writeString(managementaddress1);
        parcel.writeString(managementaddress2);
        parcel.writeString(managementpobox);
        parcel.writeString(managementcity);
        parcel.writeString(managementstate);
        parcel.writeString(managementzipcode);
        parcel.writeString(managementcounty);
        parcel.writeString(managementcountry);
        parcel.writeString(firecodeedition);
    }

    /**
     * Android uses this static CREATOR to rebuild Buildings, and arrays of them, from a parcel.
     */
    public static final Parcelable.Creator<Building> CREATOR =
            new Parcelable.Creator<Building>() {
                public Building createFromParcel(Parcel in) {
                    return new Building(in);
                }

                public Building[] newArray(int size) {
                    return new Building[size];
                }
            };

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Building) {
            Building that = (Building) o;
            // Two Buildings with the same buildingid are equal even if every other field differs,
            // so collections treat them as one building. A null or non-Building argument gives
            // false.
            result = this.buildingid.equals(that.buildingid);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals by hashing that same single field.
        return buildingid.hashCode();
    }

    /**
     * exists, like selected, is a caller-set flag that affects neither equality nor serialization.
     */
    public boolean isExists() { return exists;}

    public void setExists(boolean exists) {
        this.exists = exists;
    }

}
