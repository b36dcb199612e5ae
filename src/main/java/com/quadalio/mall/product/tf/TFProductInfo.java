/*
 * Wraps the product detail JSON object. The constructor parses the list and object sections once
 * into typed fields, and the scalar getters read the kept object again on every call. Missing
 * scalars come back as 0, an empty string or the given default. Missing lists come back empty.
 * Store info is never null, while the gift rule, presale, group-buy, size picture, certification
 * and question parts are null when their key is absent. fundingItem is the only field that can
 * change after construction, and only through its setter.
 */
package com.quadalio.mall.product.tf;

import com.quadalio.mall.funding.FundingItem;
import com.quadalio.mall.main.tf.TFPresaleInfo;
import com.quadalio.mall.product.ProductSizeItem;
import com.quadalio.mall.product.beans.GiftRuleBean;
import com.quadalio.mall.store.TFTagInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 商品详情（ProductDetailFilter 的 DATA）
 */
public class TFProductInfo {

    /** 商品所属店铺 */
    public static class StoreInfo {
        private final String storeId;
        private final String storeName;
        private final String cover;

        /**
         * A missing STORE section is passed in as an empty object, so all three fields end up as
         * empty strings.
         */
        StoreInfo(JSONObject object) {
            storeId = object.optString("STORE_ID");
            storeName = object.optString("STORE_NAME");
            cover = object.optString("COVER");
        }

        public String getStoreId() {
            return storeId;
        }

        public String getStoreName() {
            return storeName;
        }

        public String getCover() {
            return cover;
        }
    }

    /** 拼团活动：活动 id、成团人数、已拼件数 */
    public static class AssembleInfo {
        /**
         * Keeps the raw object, and each getter reads it per call, giving 0 for a missing key.
         */
        private final JSONObject data;

        AssembleInfo(JSONObject data) {
            this.data = data;
        }

        public int getId() {
            return data.optInt("ID");
        }

        public int getAssembleNumber() {
            return data.optInt("ASSEMBLE_NUMBER");
        }

        public int getTotalAssembleQty() {
            return data.optInt("TOTAL_ASSEMBLE_QTY");
        }
    }

    /**
     * Kept so the scalar getters below read their values lazily from the source object.
     */
    private final JSONObject data;
    private final ArrayList<String> slideArr = new ArrayList<>();
    private final ArrayList<TFTagInfo> tagArr = new ArrayList<>();
    private final ArrayList<ProductColorInfo> colorArr = new ArrayList<>();
    private final ArrayList<ProductSizeItem> sizeArr = new ArrayList<>();
    private final StoreInfo storeInfo;
    private final GiftRuleBean giftRule;
    private final TFPresaleInfo presaleInfo;
    /**
     * Not filled from the JSON; it stays null until setFundingItem is called.
     */
    private FundingItem fundingItem;
    private final AssembleInfo assembleInfo;
    private final ArrayList<ProductAssembleUser> assembleUsers = new ArrayList<>();
    private final ArrayList<ProductArticleItem> detailArr;
    private final ProductArticleItem sizePicItem;
    private final ArrayList<ProductArticleItem> certificationArr;
    private final ArrayList<ProductArticleItem> questionArr;

    public TFProductInfo(JSONObject data) {
        this.data = data;
        JSONArray slides = data.optJSONArray("SLIDES");
        // The null check in the loop condition turns a missing SLIDES value, or one that is not an
        // array, into an empty list. The same pattern is used for tags, colours, sizes and users.
        for (int i = 0; slides != null && i < slides.length(); i++) {
            slideArr.add(slides.optString(i));
        }
        JSONArray tags = data.optJSONArray("TAGS");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            tagArr.add(new TFTagInfo(tags.optJSONObject(i)));
        }
        JSONArray colors = data.optJSONArray("COLORS");
        for (int i = 0; colors != null && i < colors.length(); i++) {
            colorArr.add(new ProductColorInfo(colors.optJSONObject(i)));
        }
        JSONArray sizes = data.optJSONArray("SIZES");
        for (int i = 0; sizes != null && i < sizes.length(); i++) {
            sizeArr.add(new ProductSizeItem(sizes.optJSONObject(i)));
        }
        JSONObject store = data.optJSONObject("STORE");
        // Substituting an empty object means getStoreInfo never returns null.
        storeInfo = new StoreInfo(store == null ? new JSONObject() : store);
        JSONObject rule = data.optJSONObject("GIFT_RULE");
        // Null when GIFT_RULE is missing or is not an object. Presale and group-buy below follow
        // the same rule.
        giftRule = rule == null ? null : new GiftRuleBean(rule);
        JSONObject presale = data.optJSONObject("PRESALE");
        presaleInfo = presale == null ? null : new TFPresaleInfo(presale);
        JSONObject assemble = data.optJSONObject("ASSEMBLE");
        assembleInfo = assemble == null ? null : new AssembleInfo(assemble);
        JSONArray users = data.optJSONArray("ASSEMBLE_USERS");
        for (int i = 0; users != null && i < users.length(); i++) {
            assembleUsers.add(new ProductAssembleUser(users.optJSONObject(i)));
        }
        // DETAILS always yields a list, possibly empty, so getDetailArr never returns null.
        detailArr = articles(data.optJSONArray("DETAILS"));
        JSONObject sizePic = data.optJSONObject("SIZE_PIC");
        sizePicItem = sizePic == null ? null : new ProductArticleItem(sizePic);
        // has() separates the two empty cases. An absent key gives null. A key that is present but
        // not an array gives an empty list, because articles treats null as no items.
        certificationArr = data.has("CERTIFICATIONS") ? articles(data.optJSONArray("CERTIFICATIONS")) : null;
        questionArr = data.has("QUESTIONS") ? articles(data.optJSONArray("QUESTIONS")) : null;
    }

    /**
     * Returns a new list with one item per element; a null array yields an empty list.
     */
    private static ArrayList<ProductArticleItem> articles(JSONArray array) {
        ArrayList<ProductArticleItem> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new ProductArticleItem(array.optJSONObject(i)));
        }
        return list;
    }

    public int getId() {
        return data.optInt("ID");
    }

    public String getCode() {
        return data.optString("CODE");
    }

    public String getName() {
        return data.optString("NAME");
    }

    public String getDescribe() {
        return data.optString("DESCRIBE");
    }

    public double getPrice() {
        // A missing PRICE gives 0, and the same holds for the other price getters.
        return data.optDouble("PRICE", 0);
    }

    public double getSalePrice() {
        return data.optDouble("SALE_PRICE", 0);
    }

    public int getSoldCount() {
        return data.optInt("SOLD_COUNT");
    }

    public int getCategoryId() {
        return data.optInt("CATEGORY_ID");
    }

    public int getEVENT_TYPE() {
        // Defaults to 1 when EVENT_TYPE is missing, unlike the other integer getters, which
        // default to 0.
        return data.optInt("EVENT_TYPE", 1);
    }

    public int getCommentCount() {
        return data.optInt("COMMENT_COUNT");
    }

    /**
     * Returns the internal list itself, so a change made by a caller is seen by every later
     * reader. The same is true of the other list getters.
     */
    public ArrayList<String> getSlideArr() {
        return slideArr;
    }

    public String getVideoSrc() {
        return data.optString("VIDEO_SRC");
    }

    public String getVideoCover() {
        return data.optString("VIDEO_COVER");
    }

    public ArrayList<TFTagInfo> getTagArr() {
        return tagArr;
    }

    public ArrayList<ProductColorInfo> getColorArr() {
        return colorArr;
    }

    public ArrayList<ProductSizeItem> getSizeArr() {
        return sizeArr;
    }

    public StoreInfo getStoreInfo() {
        return storeInfo;
    }

    public GiftRuleBean getGIFT_RULE() {
        return giftRule;
    }

    private JSONObject miaosha() {
        JSONObject miaosha = data.optJSONObject("MIAOSHA");
        // An empty object stands in for a missing MIAOSHA, so the flash-sale getters give 0 or an
        // empty string instead of failing.
        return miaosha == null ? new JSONObject() : miaosha;
    }

    public int getMiaoshaId() {
        return miaosha().optInt("ID");
    }

    public double getMiaoshaPrice() {
        return miaosha().optDouble("PRICE", 0);
    }

    public String getMiaoshaStartTime() {
        return miaosha().optString("START_TIME");
    }

    public String getMiaoshaEndTime() {
        return miaosha().optString("END_TIME");
    }

    public TFPresaleInfo getPresaleInfo() {
        return presaleInfo;
    }

    public FundingItem getFundingItem() {
        return fundingItem;
    }

    public void setFundingItem(FundingItem fundingItem) {
        this.fundingItem = fundingItem;
    }

    public double getFundingPrice() {
        return data.optDouble("FUNDING_PRICE", 0);
    }

    /**
     * Null when TEMPLATE is missing or is not an object; getProductComment behaves the same for
     * COMMENT.
     */
    public JSONObject getTemplateInfo() {
        return data.optJSONObject("TEMPLATE");
    }

    public JSONObject getProductComment() {
        return data.optJSONObject("COMMENT");
    }

    public AssembleInfo getAssembleInfo() {
        return assembleInfo;
    }

    public double getAssemblePrice() {
        return data.optDouble("ASSEMBLE_PRICE", 0);
    }

    /** 其他用户正在拼的团 */
    public ArrayList<ProductAssembleUser> getAssembleUsers() {
        return assembleUsers;
    }

    /** 详情图片 */
    public ArrayList<ProductArticleItem> getDetailArr() {
        return detailArr;
    }

    /** 尺码表，没有时为 null */
    public ProductArticleItem getSizePicItem() {
        return sizePicItem;
    }

    /** 检测报告，没有时为 null */
    public ArrayList<ProductArticleItem> getCertificationArr() {
        return certificationArr;
    }

    /** 问答，没有时为 null */
    public ArrayList<ProductArticleItem> getQuestionArr() {
        return questionArr;
    }
}
