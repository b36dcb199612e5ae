package com.quadalio.mall.main.tf;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 预售信息：预售类型（1 为先付定金）、定金、尾款、预售价
 */
public class TFPresaleInfo implements Parcelable {
    private int presaleType;
    private double presaleDeposit;
    private double tailAmount;
    private double presalePrice;

    public TFPresaleInfo(JSONObject object) {
        presaleType = object.optInt("PRESALE_TYPE");
        presaleDeposit = object.optDouble("PRESALE_DEPOSIT", 0);
        tailAmount = object.optDouble("TAIL_AMOUNT", 0);
        presalePrice = object.optDouble("PRESALE_PRICE", 0);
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(presaleType);
        dest.writeDouble(presaleDeposit);
        dest.writeDouble(tailAmount);
        dest.writeDouble(presalePrice);
    }

    protected TFPresaleInfo(Parcel in) {
        presaleType = in.readInt();
        presaleDeposit = in.readDouble();
        tailAmount = in.readDouble();
        presalePrice = in.readDouble();
    }

    public static final Creator<TFPresaleInfo> CREATOR = new Creator<TFPresaleInfo>() {
        @Override
        public TFPresaleInfo createFromParcel(Parcel source) {
            return new TFPresaleInfo(source);
        }

        @Override
        public TFPresaleInfo[] newArray(int size) {
            return new TFPresaleInfo[size];
        }
    };
}
