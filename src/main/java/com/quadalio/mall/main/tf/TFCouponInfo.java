/*
 * Copies one coupon's fields out of a JSON object in the constructor; afterwards only the usable
 * flag can change, through setCanUse.
 */
package com.quadalio.mall.main.tf;

import org.json.JSONObject;

/**
 * 用户的一张优惠券（CouponDisAmount 的 UserCouponInfo）
 */
public class TFCouponInfo {
    private int id;
    private String cpName;
    private double cpMoney;
    private String startDate;
    private String endDate;
    private String ruleText;
    /**
     * Not read from the JSON, so it stays 0 until setCanUse is called.
     */
    private int canUse;

    public TFCouponInfo(JSONObject object) {
        id = object.optInt("ID");
        cpName = object.optString("CP_NAME");
        // The 0 default replaces NaN when CP_MONEY is missing.
        cpMoney = object.optDouble("CP_MONEY", 0);
        startDate = object.optString("START_DATE");
        // Dates are kept as the raw strings from the answer.
        endDate = object.optString("END_DATE");
        ruleText = object.optString("RULE_TEXT");
    }

    public int getId() {
        return id;
    }

    public String getCpName() {
        return cpName;
    }

    public double getCpMoney() {
        return cpMoney;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getRuleText() {
        return ruleText;
    }

    public int getCanUse() {
        return canUse;
    }

    public void setCanUse(int canUse) {
        this.canUse = canUse;
    }
}
