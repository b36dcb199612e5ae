/*
 * Holds one presale's type, amounts and time window, read once from JSON and carried between
 * screens as a Parcelable. writeToParcel and the Parcel constructor move the six fields in the
 * same order, and CREATOR relies on that order to rebuild the object.
 */
package com.quadalio.mall.main.tf;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 预售信息：预售类型（1 为先付定金）、定金、尾款、预售价、预售起止时间
 */
public class TFPresaleInfo implements Parcelable {
    private int presaleType;
    private double presaleDeposit;
    private double tailAmount;
    private double presalePrice;
    private String startTime;
    private String endTime;

    public TFPresaleInfo(JSONObject object) {
        presaleType = object.optInt("PRESALE_TYPE");
        // Amounts default to 0 rather than NaN when a key is missing.
        presaleDeposit = object.optDouble("PRESALE_DEPOSIT", 0);
        tailAmount = object.optDouble("TAIL_AMOUNT", 0);
        presalePrice = object.optDouble("PRESALE_PRICE", 0);
        startTime = object.optString("START_TIME");
        endTime = object.optString("END_TIME");
    }

    public int getPresaleType() {
        return presaleType;
    }

    public double getPresaleDeposit() {
        return presaleDeposit;
    }

    public double getTailAmount() {
        return tailAmount;
    }

    public double getPresalePrice() {
        return presalePrice;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor exactly; swapping
        // two doubles would silently swap the deposit and the tail amount.
        dest.writeInt(presaleType);
        dest.writeDouble(presaleDeposit);
        dest.writeDouble(tailAmount);
        dest.writeDouble(presalePrice);
        dest.writeString(startTime);
        dest.writeString(endTime);
    }

    protected TFPresaleInfo(Parcel in) {
        // Reads in the order they were written: one int, three doubles, then two strings.
        presaleType = in.readInt();
        presaleDeposit = in.readDouble();
        tailAmount = in.readDouble();
        presalePrice = in.readDouble();
        startTime = in.readString();
        endTime = in.readString();
    }

    public static final Creator<TFPresaleInfo> CREATOR = new Creator<TFPresaleInfo>() {
        @Override
        public TFPresaleInfo createFromParcel(Parcel source) {
            return new TFPresaleInfo(source);
        }

        @Override
        public TFPresaleInfo[] newArray(int size) {
            // Used by Parcel to create typed arrays of this class.
            return new TFPresaleInfo[size];
        }
    };
}
