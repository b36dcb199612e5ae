/*
 * Holds one delivery address (name, province, city, county, street address, phone and an int flag
 * ISDEFAULT) as a mutable bean that can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor move the eight fields in one fixed order, and CREATOR
 * rebuilds instances from that stream.
 */
package com.quadalio.mall.module.comment.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 收货地址（ReceiverFilter 的一项）
 */
public class AddressBean implements Parcelable {
    private int ID;
    private String NAME;
    private String PROVINCE;
    private String CITY;
    private String COUNTY;
    private String ADDRESS;
    private String PHONENO;
    /**
     * Kept as an int, not a boolean, and carried with writeInt and readInt; no range is checked
     * here.
     */
    private int ISDEFAULT;

    /**
     * Leaves both ints at 0 and every string null; writeString and readString carry a null through
     * a Parcel as null.
     */
    public AddressBean() {
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public String getPROVINCE() {
        return PROVINCE;
    }

    public void setPROVINCE(String PROVINCE) {
        this.PROVINCE = PROVINCE;
    }

    public String getCITY() {
        return CITY;
    }

    public void setCITY(String CITY) {
        this.CITY = CITY;
    }

    public String getCOUNTY() {
        return COUNTY;
    }

    public void setCOUNTY(String COUNTY) {
        this.COUNTY = COUNTY;
    }

    public String getADDRESS() {
        return ADDRESS;
    }

    public void setADDRESS(String ADDRESS) {
        this.ADDRESS = ADDRESS;
    }

    public String getPHONENO() {
        return PHONENO;
    }

    public void setPHONENO(String PHONENO) {
        this.PHONENO = PHONENO;
    }

    public int getISDEFAULT() {
        return ISDEFAULT;
    }

    public void setISDEFAULT(int ISDEFAULT) {
        this.ISDEFAULT = ISDEFAULT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ID);
        dest.writeString(NAME);
        dest.writeString(PROVINCE);
        dest.writeString(CITY);
        dest.writeString(COUNTY);
        dest.writeString(ADDRESS);
        dest.writeString(PHONENO);
        dest.writeInt(ISDEFAULT);
    }

    /**
     * Reads back in the same order writeToParcel wrote; CREATOR uses this to rebuild a bean from a
     * Parcel.
     */
    protected AddressBean(Parcel in) {
        ID = in.readInt();
        NAME = in.readString();
        PROVINCE = in.readString();
        CITY = in.readString();
        COUNTY = in.readString();
        ADDRESS = in.readString();
        PHONENO = in.readString();
        ISDEFAULT = in.readInt();
    }

    public static final Creator<AddressBean> CREATOR = new Creator<AddressBean>() {
        @Override
        public AddressBean createFromParcel(Parcel source) {
            return new AddressBean(source);
        }

        @Override
        public AddressBean[] newArray(int size) {
            return new AddressBean[size];
        }
    };
}
