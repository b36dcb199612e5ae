/*
 * Reads one funding project from a JSON object once, in the constructor, and exposes the values
 * read-only. Missing keys become 0, 0.0 or an empty string through the opt readers, so no field is
 * null.
 */
package com.quadalio.mall.funding;

import org.json.JSONObject;

/**
 * 众筹项目（FundingFilter 的一项）：状态 1 为进行中
 */
public class FundingItem {
    private final int id;
    private final int status;
    private final int clsId;
    private final double targetAmount;
    private final double currentAmount;
    private final int supportCount;
    private final String endTime;

    public FundingItem(JSONObject object) {
        id = object.optInt("ID");
        status = object.optInt("STATUS");
        clsId = object.optInt("PROD_CLS_ID");
        // The explicit default of 0 replaces the NaN that optDouble returns for a missing or
        // non-numeric amount.
        targetAmount = object.optDouble("TARGET_AMOUNT", 0);
        currentAmount = object.optDouble("CURRENT_AMOUNT", 0);
        supportCount = object.optInt("SUPPORT_COUNT");
        endTime = object.optString("END_TIME");
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getClsId() {
        return clsId;
    }

    public double getTargetAmount() {
        return targetAmount;
    }

    public double getCurrentAmount() {
        return currentAmount;
    }

    public int getSupportCount() {
        return supportCount;
    }

    public String getEndTime() {
        return endTime;
    }
}
