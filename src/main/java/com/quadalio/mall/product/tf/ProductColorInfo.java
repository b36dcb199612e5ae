/*
 * One color option of a product. Id, name and cover come from JSON at construction, while the list
 * of sizes is attached later through the setter, so getProductSizeItemList returns null until
 * then.
 */
package com.quadalio.mall.product.tf;

import com.quadalio.mall.product.ProductSizeItem;

import org.json.JSONObject;

import java.util.List;

/**
 * 商品的一种颜色和它的规格
 */
public class ProductColorInfo {
    private final int id;
    private final String name;
    private final String cover;
    private List<ProductSizeItem> productSizeItemList;

    public ProductColorInfo(JSONObject object) {
        id = object.optInt("ID");
        name = object.optString("NAME");
        cover = object.optString("COVER");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public List<ProductSizeItem> getProductSizeItemList() {
        return productSizeItemList;
    }

    public void setProductSizeItemList(List<ProductSizeItem> productSizeItemList) {
        this.productSizeItemList = productSizeItemList;
    }

    @Override
    public String toString() {
        // Prints the size count rather than the items, using 0 while the list is still null; for
        // example, ProductColorInfo{id=3, name='Red', sizes=2}.
        return "ProductColorInfo{id=" + id + ", name='" + name + "', sizes="
                + (productSizeItemList == null ? 0 : productSizeItemList.size()) + "}";
    }
}
