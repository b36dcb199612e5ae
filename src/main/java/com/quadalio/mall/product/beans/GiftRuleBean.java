/*
 * Holds a product's purchase rules read from a JSON object and carries them between components as
 * a Parcelable. The JSON constructor fills the five fields. The parcel constructor and
 * writeToParcel mirror each other field for field, and the getters expose the values read-only.
 */
package com.quadalio.mall.product.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 商品的购买规则：限购数量、能否用券、积分抵扣与返利比例、分销返利比例
 */
public class GiftRuleBean implements Parcelable {
    private int LIMIT_QTY;
    private int CAN_USE_COUPON;
    private double SCORE_PURCHASE_RATE;
    private double SCORE_REBATE_RATE;
    private double DISTRIBUTION_REBATE_RATE;

    public GiftRuleBean(JSONObject object) {
        // A null object leaves every field at zero.
        if (object == null) {
            return;
        }
        LIMIT_QTY = object.optInt("LIMIT_QTY");
        CAN_USE_COUPON = object.optInt("CAN_USE_COUPON");
        // Missing or non-numeric rates fall back to 0 instead of NaN.
        SCORE_PURCHASE_RATE = object.optDouble("SCORE_PURCHASE_RATE", 0);
        SCORE_REBATE_RATE = object.optDouble("SCORE_REBATE_RATE", 0);
        DISTRIBUTION_REBATE_RATE = object.optDouble("DISTRIBUTION_REBATE_RATE", 0);
    }

    public int getLIMIT_QTY() {
        return LIMIT_QTY;
    }

    public int getCAN_USE_COUPON() {
        return CAN_USE_COUPON;
    }

    public double getSCORE_PURCHASE_RATE() {
        return SCORE_PURCHASE_RATE;
    }

    public double getSCORE_REBATE_RATE() {
        return SCORE_REBATE_RATE;
    }

    public double getDISTRIBUTION_REBATE_RATE() {
        return DISTRIBUTION_REBATE_RATE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly; reordering
        // or adding a field on only one side shifts and corrupts every value after it.
        dest.writeInt(LIMIT_QTY);
        dest.writeInt(CAN_USE_COUPON);
        dest.writeDouble(SCORE_PURCHASE_RATE);
        dest.writeDouble(SCORE_REBATE_RATE);
        dest.writeDouble(DISTRIBUTION_REBATE_RATE);
    }

    /**
     * Reads the fields back in the same order writeToParcel wrote them: two ints, then three
     * doubles.
     */
    protected GiftRuleBean(Parcel in) {
        LIMIT_QTY = in.readInt();
        CAN_USE_COUPON = in.readInt();
        SCORE_PURCHASE_RATE = in.readDouble();
        SCORE_REBATE_RATE = in.readDouble();
        DISTRIBUTION_REBATE_RATE = in.readDouble();
    }

    /**
     * Required by Parcelable so the framework can rebuild instances from a parcel.
     */
    public static final Creator<GiftRuleBean> CREATOR = new Creator<GiftRuleBean>() {
        @Override
        public GiftRuleBean createFromParcel(Parcel source) {
            return new GiftRuleBean(source);
        }

        @Override
        public GiftRuleBean[] newArray(int size) {
            return new GiftRuleBean[size];
        }
    };
}
