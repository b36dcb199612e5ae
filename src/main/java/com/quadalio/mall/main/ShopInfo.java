/*
 * Carries a store's id, name and cover image, plus a selection flag for list screens, and can be
 * passed through a Parcel. Only the id, name and cover are parcelled, so a restored instance
 * always has isChoose false.
 */
package com.quadalio.mall.main;

import android.os.Parcel;
import android.os.Parcelable;

public class ShopInfo implements Parcelable {

    private int STORE_ID;
    private String cover;
    private String STORE_NAME;
    private boolean isChoose;

    /**
     * Takes the name first and the id last, unlike the field order. Every new shop starts
     * unselected.
     */
    public ShopInfo(String STORE_NAME, String COVER, int STORE_ID) {
        this.STORE_ID = STORE_ID;
        this.STORE_NAME = STORE_NAME;
        this.cover = COVER;
        this.isChoose = false;
    }

    public int getSTORE_ID() {
        return STORE_ID;
    }

    public void setSTORE_ID(int STORE_ID) {
        this.STORE_ID = STORE_ID;
    }

    public String getSTORE_NAME() {
        return STORE_NAME;
    }

    public void setSTORE_NAME(String STORE_NAME) {
        this.STORE_NAME = STORE_NAME;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these three values back in exactly this int-string-string
        // order, so changing only one side shifts the reads.
        dest.writeInt(this.STORE_ID);
        dest.writeString(this.STORE_NAME);
        dest.writeString(this.cover);
    }

    protected ShopInfo(Parcel in) {
        this.STORE_ID = in.readInt();
        this.STORE_NAME = in.readString();
        this.cover = in.readString();
    }

    public static final Creator<ShopInfo> CREATOR = new Creator<ShopInfo>() {
        @Override
        public ShopInfo createFromParcel(Parcel source) {
            return new ShopInfo(source);
        }

        @Override
        public ShopInfo[] newArray(int size) {
            return new ShopInfo[size];
        }
    };
}
