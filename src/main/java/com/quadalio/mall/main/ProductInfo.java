/*
 * Holds one product line of a shopping cart or order and carries it between screens. The JSON
 * constructor fills the catalogue, color, spec, price, share and customization fields from a
 * server object, and the caller supplies the store id. Sale type, coupon, prepaid and tail
 * amounts, group-buy and crowdfunding fields and the promotion flag are set only through setters
 * or a parcel. writeToParcel and the Parcel constructor write and read every field in one fixed
 * order, and CREATOR rebuilds instances through that constructor.
 */
package com.quadalio.mall.main;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadalio.mall.product.beans.GiftRuleBean;

import org.json.JSONObject;

public class ProductInfo implements Parcelable {
    private int CART_ID;  //购物车ID
    private int ID;  //商品ID
    private int LM_PROD_CLS_ID;  //商品分类ID
    private String NAME;  //商品名称
    private int COLOR_ID;  //颜色ID
    private String COLOR_NAME;  //颜色名称
    private int SPEC_ID;  //型号ID
    private String SPEC_NAME;  //型号名称
    /**
     * Kept as the server's text. The JSON constructor also parses the same value into
     * MIAOSHA_PRICE as a number.
     */
    private String PRICE;  //单片售价
    private int QTY;  //数量
    private String COVER;  //图片
    private String CODE;  //款号
    private int PROMOTION_ID;
    private int SCENEID;
    private String SHARE_USER_ID;
    private String ORIGIN_SHARE_USER_ID;
    private int CUSTOM_TYPE;  //订制类型
    private String CUSTOM_PIC;  //订制图片
    private int STORE_ID;  //店铺ID
    private GiftRuleBean GIFT_RULE;   //满赠
    private double prepaidFee;   //预付金额
    private double tailAmount;   //尾款金额
    private String saleType;  //销售方式
    private int couponId;  //优惠券id
    //活动信息

    //秒杀
    private int MIAOSHA_DETAIL_ID;
    /**
     * Starts at 0 for objects built with the no-arg constructor. The JSON constructor overwrites
     * it from the "PRICE" key.
     */
    private double MIAOSHA_PRICE = 0;
    //其他
    private boolean hasPromotion; //是否有满赠活动
    /**
     * Selection flag for the cart list. The JSON constructor clears it, and the parcel round trip
     * keeps it as one byte.
     */
    private boolean choose;
    private int assembleId;   //拼团id
    private int assembleActivityId;  //拼团活动id
    private double assemblePrice;  //拼团价格
    private int  fundingId;     //众筹id
    private double fundingPrice;    //众筹价格

    /**
     * Every field is read with the opt* methods, so a missing or mistyped key gives 0 for ints and
     * an empty string for strings instead of throwing. For example, {"ID":5,"PRICE":"12.50"} gives
     * ID 5, PRICE "12.50" and MIAOSHA_PRICE 12.5, and every other JSON-read int is 0.
     */
    public ProductInfo(JSONObject jsonObject, int storeId) {
        this.choose = false;
        this.STORE_ID = storeId;
        // If an exception is thrown, assignment stops at that point: fields already set keep their
        // values, the rest stay at their defaults, and the object is still constructed.
        try {
            this.CART_ID = jsonObject.optInt("CART_ID");
            this.ID = jsonObject.optInt("ID");
            this.LM_PROD_CLS_ID = jsonObject.optInt("LM_PROD_CLS_ID");
            this.NAME = jsonObject.optString("NAME");
            this.COLOR_ID = jsonObject.optInt("COLOR_ID");
            this.COLOR_NAME = jsonObject.optString("COLOR_NAME");
            this.SPEC_ID = jsonObject.optInt("SPEC_ID");
            this.SPEC_NAME = jsonObject.optString("SPEC_NAME");
            this.PRICE = jsonObject.optString("PRICE");
            this.QTY = jsonObject.optInt("QTY");
            this.COVER = jsonObject.optString("COVER");
            this.CODE = jsonObject.optString("CODE");
            this.PROMOTION_ID = jsonObject.optInt("PROMOTION_ID");
            this.SCENEID = jsonObject.optInt("SCENEID");
            this.SHARE_USER_ID = jsonObject.optString("SHARE_USER_ID");
            this.ORIGIN_SHARE_USER_ID = jsonObject.optString("ORIGIN_SHARE_USER_ID");
            this.CUSTOM_TYPE = jsonObject.optInt("CUSTOM_TYPE");
            this.CUSTOM_PIC = jsonObject.optString("CUSTOM_PIC");

            this.MIAOSHA_DETAIL_ID = jsonObject.optInt("MIAOSHA_DETAIL_ID");
            // Reads the same "PRICE" key as a double. If that key is missing or not numeric,
            // optDouble yields NaN rather than 0, so MIAOSHA_PRICE becomes NaN.
            this.MIAOSHA_PRICE  = jsonObject.optDouble("PRICE");

            //满赠活动
            if (jsonObject.has("GIFT_RULE")) {
                this.GIFT_RULE = new GiftRuleBean(jsonObject.optJSONObject("GIFT_RULE"));
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Leaves every field at its Java default (0, false or null); callers fill it through the
     * setters.
     */
    public ProductInfo() {
    }

    public int getCouponId() {
        return couponId;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public double getPrepaidFee() {
        return prepaidFee;
    }

    public void setPrepaidFee(double prepaidFee) {
        this.prepaidFee = prepaidFee;
    }

    public double getTailAmount() {
        return tailAmount;
    }

    public void setTailAmount(double tailAmount) {
        this.tailAmount = tailAmount;
    }

    public String getSaleType() {
        return saleType;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    public void setCART_ID(int CART_ID) {
        this.CART_ID = CART_ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setLM_PROD_CLS_ID(int LM_PROD_CLS_ID) {
        this.LM_PROD_CLS_ID = LM_PROD_CLS_ID;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public void setCOLOR_ID(int COLOR_ID) {
        this.COLOR_ID = COLOR_ID;
    }

    public void setCOLOR_NAME(String COLOR_NAME) {
        this.COLOR_NAME = COLOR_NAME;
    }

    public void setSPEC_ID(int SPEC_ID) {
        this.SPEC_ID = SPEC_ID;
    }

    public void setSPEC_NAME(String SPEC_NAME) {
        this.SPEC_NAME = SPEC_NAME;
    }

    public void setPRICE(String PRICE) {
        this.PRICE = PRICE;
    }

    public void setCOVER(String COVER) {
        this.COVER = COVER;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public void setPROMOTION_ID(int PROMOTION_ID) {
        this.PROMOTION_ID = PROMOTION_ID;
    }

    public void setSCENEID(int SCENEID) {
        this.SCENEID = SCENEID;
    }

    public void setSHARE_USER_ID(String SHARE_USER_ID) {
        this.SHARE_USER_ID = SHARE_USER_ID;
    }

    public void setORIGIN_SHARE_USER_ID(String ORIGIN_SHARE_USER_ID) {
        this.ORIGIN_SHARE_USER_ID = ORIGIN_SHARE_USER_ID;
    }

    public void setCUSTOM_TYPE(int CUSTOM_TYPE) {
        this.CUSTOM_TYPE = CUSTOM_TYPE;
    }

    public void setCUSTOM_PIC(String CUSTOM_PIC) {
        this.CUSTOM_PIC = CUSTOM_PIC;
    }

    public int getSTORE_ID() {
        return STORE_ID;
    }

    public void setSTORE_ID(int STORE_ID) {
        this.STORE_ID = STORE_ID;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public int getCART_ID() {
        return CART_ID;
    }

    public int getID() {
        return ID;
    }

    public int getLM_PROD_CLS_ID() {
        return LM_PROD_CLS_ID;
    }

    public String getNAME() {
        return NAME;
    }

    public int getCOLOR_ID() {
        return COLOR_ID;
    }

    public String getCOLOR_NAME() {
        return COLOR_NAME;
    }

    public int getSPEC_ID() {
        return SPEC_ID;
    }

    public String getSPEC_NAME() {
        return SPEC_NAME;
    }

    /**
     * Returns the price text exactly as received. After JSON construction, getMIAOSHA_PRICE holds
     * the parsed numeric form of the same key.
     */
    public String getPRICE() {
        return PRICE;
    }

    public int getQTY() {
        return QTY;
    }

    public void setQTY(int QTY) {
        this.QTY = QTY;
    }

    public String getCOVER() {
        return COVER;
    }

    public String getCODE() {
        return CODE;
    }

    public int getPROMOTION_ID() {
        return PROMOTION_ID;
    }

    public int getSCENEID() {
        return SCENEID;
    }

    public String getSHARE_USER_ID() {
        return SHARE_USER_ID;
    }

    public String getORIGIN_SHARE_USER_ID() {
        return ORIGIN_SHARE_USER_ID;
    }

    public int getCUSTOM_TYPE() {
        return CUSTOM_TYPE;
    }

    public String getCUSTOM_PIC() {
        return CUSTOM_PIC;
    }

    public int getMIAOSHA_DETAIL_ID() {
        return MIAOSHA_DETAIL_ID;
    }

    public void setMIAOSHA_DETAIL_ID(int MIAOSHA_DETAIL_ID) {
        this.MIAOSHA_DETAIL_ID = MIAOSHA_DETAIL_ID;
    }

    public double getMIAOSHA_PRICE() {
        return MIAOSHA_PRICE;
    }

    public void setMIAOSHA_PRICE(double MIAOSHA_PRICE) {
        this.MIAOSHA_PRICE = MIAOSHA_PRICE;
    }

    public boolean isHasPromotion() {
        return hasPromotion;
    }

    /**
     * Only this setter and the parcel set this flag; the JSON constructor does not derive it from
     * GIFT_RULE.
     */
    public void setHasPromotion(boolean hasPromotion) {
        this.hasPromotion = hasPromotion;
    }

    public int getAssembleId() {
        return assembleId;
    }

    public void setAssembleId(int assembleId) {
        this.assembleId = assembleId;
    }

    public int getAssembleActivityId() {
        return assembleActivityId;
    }

    public void setAssembleActivityId(int assembleActivityId) {
        this.assembleActivityId = assembleActivityId;
    }

    public double getAssemblePrice() {
        return assemblePrice;
    }

    public void setAssemblePrice(double assemblePrice) {
        this.assemblePrice = assemblePrice;
    }

    public int getFundingId() {
        return fundingId;
    }

    public void setFundingId(int fundingId) {
        this.fundingId = fundingId;
    }

    public double getFundingPrice() {
        return fundingPrice;
    }

    public void setFundingPrice(double fundingPrice) {
        this.fundingPrice = fundingPrice;
    }

    public GiftRuleBean getGIFT_RULE() {
        return GIFT_RULE;
    }

    public void setGIFT_RULE(GiftRuleBean GIFT_RULE) {
        this.GIFT_RULE = GIFT_RULE;
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract with the Parcel constructor. Adding, removing or
        // reordering a field on one side but not the other shifts every later read and garbles the
        // restored object.
        dest.writeInt(this.CART_ID);
        dest.writeInt(this.ID);
        dest.writeInt(this.LM_PROD_CLS_ID);
        dest.writeString(this.NAME);
        dest.writeInt(this.COLOR_ID);
        dest.writeString(this.COLOR_NAME);
        dest.writeInt(this.SPEC_ID);
        dest.writeString(this.SPEC_NAME);
        dest.writeString(this.PRICE);
        dest.writeInt(this.QTY);
        dest.writeString(this.COVER);
        dest.writeString(this.CODE);
        dest.writeInt(this.PROMOTION_ID);
        dest.writeInt(this.SCENEID);
        dest.writeString(this.SHARE_USER_ID);
        dest.writeString(this.ORIGIN_SHARE_USER_ID);
        dest.writeInt(this.CUSTOM_TYPE);
        dest.writeString(this.CUSTOM_PIC);
        // Booleans go out as one byte, 1 for true and 0 for false. The reader treats any nonzero
        // byte as true.
        dest.writeByte(this.choose ? (byte) 1 : (byte) 0);
        dest.writeInt(this.MIAOSHA_DETAIL_ID);
        dest.writeDouble(this.MIAOSHA_PRICE);
        dest.writeByte(this.hasPromotion ? (byte) 1 : (byte) 0);
        dest.writeInt(this.STORE_ID);
        dest.writeString(this.saleType);
        dest.writeInt(this.couponId);
        dest.writeDouble(this.prepaidFee);
        dest.writeDouble(this.tailAmount);
        dest.writeInt(this.assembleId);
        dest.writeInt(this.assembleActivityId);
        dest.writeDouble(this.assemblePrice);
        dest.writeInt(this.fundingId);
        dest.writeDouble(this.fundingPrice);
        // Written last. writeParcelable records the concrete class with the value, so a null rule
        // comes back as null.
        dest.writeParcelable(this.GIFT_RULE, flags);
    }

    /**
     * Mirrors writeToParcel field by field, in the same order. In this code CREATOR is its only
     * caller.
     */
    protected ProductInfo(Parcel in) {
        this.CART_ID = in.readInt();
        this.ID = in.readInt();
        this.LM_PROD_CLS_ID = in.readInt();
        this.NAME = in.readString();
        this.COLOR_ID = in.readInt();
        this.COLOR_NAME = in.readString();
        this.SPEC_ID = in.readInt();
        this.SPEC_NAME = in.readString();
        this.PRICE = in.readString();
        this.QTY = in.readInt();
        this.COVER = in.readString();
        this.CODE = in.readString();
        this.PROMOTION_ID = in.readInt();
        this.SCENEID = in.readInt();
        this.SHARE_USER_ID = in.readString();
        this.ORIGIN_SHARE_USER_ID = in.readString();
        this.CUSTOM_TYPE = in.readInt();
        this.CUSTOM_PIC = in.readString();
        this.choose = in.readByte() != 0;
        this.MIAOSHA_DETAIL_ID = in.readInt();
        this.MIAOSHA_PRICE = in.readDouble();
        this.hasPromotion = in.readByte() != 0;
        this.STORE_ID = in.readInt();
        this.saleType = in.readString();
        this.couponId = in.readInt();
        this.prepaidFee = in.readDouble();
        this.tailAmount = in.readDouble();
        this.assembleId = in.readInt();
        this.assembleActivityId = in.readInt();
        this.assemblePrice = in.readDouble();
        this.fundingId = in.readInt();
        this.fundingPrice = in.readDouble();
        // Passes GiftRuleBean's class loader so the framework can resolve that class when
        // unparcelling.
        this.GIFT_RULE = in.readParcelable(GiftRuleBean.class.getClassLoader());
    }

    /**
     * Parcelable requires this static field. The framework looks it up by name to rebuild single
     * objects and arrays.
     */
    public static final Creator<ProductInfo> CREATOR = new Creator<ProductInfo>() {
        @Override
        public ProductInfo createFromParcel(Parcel source) {
            return new ProductInfo(source);
        }

        @Override
        public ProductInfo[] newArray(int size) {
            return new ProductInfo[size];
        }
    };

    /**
     * Lists every field for logging, including GIFT_RULE through its own toString.
     */
    @Override
    public String toString() {
        return "ProductInfo{" +
                "CART_ID=" + CART_ID +
                ", ID=" + ID +
                ", LM_PROD_CLS_ID=" + LM_PROD_CLS_ID +
                ", NAME='" + NAME + '\'' +
                ", COLOR_ID=" + COLOR_ID +
                ", COLOR_NAME='" + COLOR_NAME + '\'' +
                ", SPEC_ID=" + SPEC_ID +
                ", SPEC_NAME='" + SPEC_NAME + '\'' +
                ", PRICE='" + PRICE + '\'' +
                ", QTY=" + QTY +
                ", COVER='" + COVER + '\'' +
                ", CODE='" + CODE + '\'' +
                ", PROMOTION_ID=" + PROMOTION_ID +
                ", SCENEID=" + SCENEID +
                ", SHARE_USER_ID='" + SHARE_USER_ID + '\'' +
                ", ORIGIN_SHARE_USER_ID='" + ORIGIN_SHARE_USER_ID + '\'' +
                ", CUSTOM_TYPE=" + CUSTOM_TYPE +
                ", CUSTOM_PIC='" + CUSTOM_PIC + '\'' +
                ", choose=" + choose +
                ", MIAOSHA_DETAIL_ID=" + MIAOSHA_DETAIL_ID +
                ", MIAOSHA_PRICE=" + MIAOSHA_PRICE +
                ", hasPromotion=" + hasPromotion +
                ", STORE_ID=" + STORE_ID +
                ", saleType='" + saleType + '\'' +
                ", couponId=" + couponId +
                ", prepaidFee=" + prepaidFee +
                ", tailAmount=" + tailAmount +
                ", assembleId=" + assembleId +
                ", assembleActivityId=" + assembleActivityId +
                ", assemblePrice=" + assemblePrice +
                ", fundingId=" + fundingId +
                ", fundingPrice=" + fundingPrice +
                ", GIFT_RULE=" + GIFT_RULE +
                '}';
    }
}
