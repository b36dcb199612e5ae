/*
 * Holds one color-and-spec variant of a product, read once from a JSON object. It also carries a
 * count that starts at 0 and is the only field that can change. Every other field is final and is
 * exposed only through a getter.
 */
package com.quadalio.mall.product;

import org.json.JSONObject;

/**
 * 商品的一个规格（颜色 + 尺码）：价格、库存、已售、封面，以及选购数量
 */
public class ProductSizeItem {
    private final int id;
    private final int colorId;
    private final String colorName;
    private final int specId;
    private final String specName;
    private final double salePrice;
    private final double eventPrice;
    private final int listQty;
    private final int saleQty;
    private final String cover;
    private int count;

    /**
     * The opt readers never throw. Missing ints become 0, missing strings become an empty string,
     * and both prices fall back to 0 when they are absent or not numeric.
     */
    public ProductSizeItem(JSONObject object) {
        id = object.optInt("ID");
        colorId = object.optInt("COLOR_ID");
        colorName = object.optString("COLOR_NAME");
        specId = object.optInt("SPEC_ID");
        specName = object.optString("SPEC_NAME");
        salePrice = object.optDouble("SALE_PRICE", 0);
        eventPrice = object.optDouble("EVENT_PRICE", 0);
        listQty = object.optInt("LIST_QTY");
        saleQty = object.optInt("SALE_QTY");
        cover = object.optString("COVER");
    }

    public int getId() {
        return id;
    }

    public int getColorId() {
        return colorId;
    }

    public String getColorName() {
        return colorName;
    }

    public int getSpecId() {
        return specId;
    }

    public String getSpecName() {
        return specName;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public double getEventPrice() {
        return eventPrice;
    }

    public int getListQty() {
        return listQty;
    }

    public int getSaleQty() {
        return saleQty;
    }

    public String getCover() {
        return cover;
    }

    public int getCount() {
        return count;
    }

    /**
     * No range check is made against listQty or saleQty; any int is stored as given.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
