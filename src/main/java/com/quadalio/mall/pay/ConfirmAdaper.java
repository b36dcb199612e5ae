/*
 * Renders the order-confirmation list from one mixed ArrayList, where each element's class picks
 * its row type. ShopInfo rows show a store name, ProductInfo rows show a product with its payable
 * unit price, and HashMap rows show a per-store count and subtotal. Any other element is the
 * footer list. getItemViewType and onBindViewHolder test the classes in the same order, so the
 * holder created for a position always matches the cast used to bind it. The footer forwards
 * delivery, payment, remark, invoice and score choices to the listeners set here.
 */
package com.quadalio.mall.pay;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.main.ShopInfo;
import com.quadalio.mall.main.tf.TFPresaleInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订单确认列表：店铺（ShopInfo）、商品（ProductInfo）、店铺小计（HashMap），
 * 最后一项（ArrayList）为页脚：[0] 发票，[1] 商品金额，[2] 优惠，[3] 可用积分（有时才有）
 */
public class ConfirmAdaper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_SHOP = 0;
    private static final int TYPE_PRODUCT = 1;
    private static final int TYPE_TOTAL = 2;
    private static final int TYPE_FOOTER = 3;
    private final Context context;
    /**
     * The caller's own list is stored, not copied; changes to it appear only after the caller
     * notifies the adapter.
     */
    private final ArrayList list;
    /**
     * When non-null, every product without a positive MIAOSHA_DETAIL_ID is priced at eventPrice,
     * and presale type 1 also shows the deposit.
     */
    private final TFPresaleInfo presaleInfo;
    private final double eventPrice;
    private OnEditChangeListener editChangeListener;
    private OnConfrimInvoiceListener invoiceListener;
    private OnTypeChangeListener typeChangeListener;
    private OnPayTypeChangeListener payTypeChangeListener;
    /**
     * Starts as -¥0 so the coupon line has text before setCouponText is first called.
     */
    private String couponText = "-¥0";

    public interface OnEditChangeListener {
        void onEditChanged(String content);
    }

    public interface OnConfrimInvoiceListener {
        void clickInvoice();

        void checkUserScore(boolean check);
    }

    public interface OnTypeChangeListener {
        void onTypeChange(int type);
    }

    public interface OnPayTypeChangeListener {
        void onPayTypeChange(int type);
    }

    public ConfirmAdaper(Context context, ArrayList settleList, TFPresaleInfo presaleInfo, double eventPrice) {
        this.context = context;
        this.list = settleList;
        this.presaleInfo = presaleInfo;
        this.eventPrice = eventPrice;
    }

    /** 页脚优惠券一栏的抵扣额，页脚此后每次绑定都显示它 */
    public void setCouponText(String couponText) {
        this.couponText = couponText;
    }

    public void setOnEditChangeListener(OnEditChangeListener listener) {
        editChangeListener = listener;
    }

    public void setOnConfrimInvoiceListener(OnConfrimInvoiceListener listener) {
        invoiceListener = listener;
    }

    public void setOnTypeChangeListener(OnTypeChangeListener listener) {
        typeChangeListener = listener;
    }

    public void setOnPayTypeChangeListener(OnPayTypeChangeListener listener) {
        payTypeChangeListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // First match wins, and anything unmatched, null included, is typed as TYPE_FOOTER; the
        // footer bind then casts it to ArrayList.
        Object item = list.get(position);
        if (item instanceof ShopInfo) {
            return TYPE_SHOP;
        } else if (item instanceof ProductInfo) {
            return TYPE_PRODUCT;
        } else if (item instanceof HashMap) {
            return TYPE_TOTAL;
        }
        return TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Shop rows and total rows share TextHold, so both layouts must contain confirm_item_text.
        switch (viewType) {
            case TYPE_SHOP:
                return new TextHold(inflater.inflate(R.layout.confirm_item_shop, parent, false));
            case TYPE_PRODUCT:
                return new ProductHold(inflater.inflate(R.layout.confirm_item_product, parent, false));
            case TYPE_TOTAL:
                return new TextHold(inflater.inflate(R.layout.confirm_item_total, parent, false));
            default:
                return new ConfirmFooterHold(inflater.inflate(R.layout.confirm_item_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = list.get(position);
        if (item instanceof ShopInfo) {
            ((TextHold) holder).textView.setText(((ShopInfo) item).getSTORE_NAME());
        } else if (item instanceof ProductInfo) {
            ((ProductHold) holder).bind((ProductInfo) item);
        } else if (item instanceof HashMap) {
            // Read by the keys "count" and "price"; a missing key prints as null inside the text.
            HashMap map = (HashMap) item;
            ((TextHold) holder).textView.setText("共" + map.get("count") + "件商品  小计：¥" + map.get("price"));
        } else {
            ((ConfirmFooterHold) holder).bind((ArrayList) item);
        }
    }

    /** 该商品按其销售方式支付的单价 */
    private double linePrice(ProductInfo info) {
        // First match wins. A positive MIAOSHA_DETAIL_ID uses MIAOSHA_PRICE, even on a presale
        // order. Otherwise a presale uses eventPrice, then a positive assemble price applies, then
        // a positive funding price. Only when none applies is PRICE parsed, and a non-numeric
        // PRICE throws NumberFormatException. Example: no MIAOSHA id, no presale, assemble 0 and
        // funding 59.5 gives 59.5.
        if (info.getMIAOSHA_DETAIL_ID() > 0) {
            return info.getMIAOSHA_PRICE();
        } else if (presaleInfo != null) {
            return eventPrice;
        } else if (info.getAssemblePrice() > 0) {
            return info.getAssemblePrice();
        } else if (info.getFundingPrice() > 0) {
            return info.getFundingPrice();
        }
        return Double.parseDouble(info.getPRICE());
    }

    /**
     * Static, because it only holds one text view and needs nothing from the adapter.
     */
    static class TextHold extends RecyclerView.ViewHolder {
        final TextView textView;

        TextHold(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.confirm_item_text);
        }
    }

    /**
     * Inner rather than static, so bind can reach context, presaleInfo and linePrice.
     */
    class ProductHold extends RecyclerView.ViewHolder {
        final ImageView coverView;
        final TextView nameView;
        final TextView specView;
        final TextView priceView;
        final TextView countView;

        ProductHold(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.confirm_product_cover);
            nameView = itemView.findViewById(R.id.confirm_product_name);
            specView = itemView.findViewById(R.id.confirm_product_spec);
            priceView = itemView.findViewById(R.id.confirm_product_price);
            countView = itemView.findViewById(R.id.confirm_product_count);
        }

        void bind(ProductInfo info) {
            GlideApp.with(context).load(MallUtil.qnUrl(info.getCOVER(), 160, 160))
                    .placeholder(R.drawable.placehold_main).into(coverView);
            nameView.setText(info.getNAME());
            specView.setText(info.getCOLOR_NAME() + " " + info.getSPEC_NAME());
            String price = "¥" + MallUtil.doubleToString(linePrice(info));
            // Presale type 1 appends the deposit. Example: unit price 199 and deposit 20 show ¥,
            // then 199, two spaces, then 定金¥ and 20, each number as doubleToString formats it.
            if (presaleInfo != null && presaleInfo.getPresaleType() == 1) {
                price += "  定金¥" + MallUtil.doubleToString(presaleInfo.getPresaleDeposit());
            }
            priceView.setText(price);
            countView.setText("×" + info.getQTY());
        }
    }

    /**
     * Inner, so its handlers read the adapter's listener fields when each event fires. A listener
     * set after the footer is created still receives events, and events for a listener left unset
     * are ignored.
     */
    public class ConfirmFooterHold extends RecyclerView.ViewHolder {
        public TextView invoiceView;
        public TextView couponView;
        public TextView scoreDiscountView;
        private final TextView originView;
        private final TextView discountView;
        private final View scoreRow;
        private final TextView scoreTextView;

        ConfirmFooterHold(View itemView) {
            super(itemView);
            invoiceView = itemView.findViewById(R.id.confirm_invoice);
            couponView = itemView.findViewById(R.id.confirm_coupon);
            scoreDiscountView = itemView.findViewById(R.id.confirm_score_discount);
            originView = itemView.findViewById(R.id.confirm_origin_amount);
            discountView = itemView.findViewById(R.id.confirm_discount);
            scoreRow = itemView.findViewById(R.id.confirm_score_row);
            scoreTextView = itemView.findViewById(R.id.confirm_score_text);

            ((RadioGroup) itemView.findViewById(R.id.confirm_delivery_group)).setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (typeChangeListener != null) {
                                // Checking confirm_delivery_pickup reports 2. Any other id reports
                                // 1, including -1 when the group is cleared.
                                typeChangeListener.onTypeChange(checkedId == R.id.confirm_delivery_pickup ? 2 : 1);
                            }
                        }
                    });
            ((RadioGroup) itemView.findViewById(R.id.confirm_pay_group)).setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (payTypeChangeListener != null) {
                                // Checking confirm_pay_alipay reports 2; any other checked id
                                // reports 1.
                                payTypeChangeListener.onPayTypeChange(checkedId == R.id.confirm_pay_alipay ? 2 : 1);
                            }
                        }
                    });
            ((EditText) itemView.findViewById(R.id.confirm_remark)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (editChangeListener != null) {
                        editChangeListener.onEditChanged(s.toString());
                    }
                }
            });
            invoiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (invoiceListener != null) {
                        invoiceListener.clickInvoice();
                    }
                }
            });
            ((CheckBox) itemView.findViewById(R.id.confirm_score_switch)).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Score toggles go through the invoice listener's checkUserScore, so
                            // they are dropped when no invoice listener is set.
                            if (invoiceListener != null) {
                                invoiceListener.checkUserScore(isChecked);
                            }
                        }
                    });
        }

        void bind(ArrayList footer) {
            // Index 0 may be any object because String.valueOf is used. Indices 1 and 2 are cast
            // to Double, so an Integer or a String there throws ClassCastException.
            invoiceView.setText(String.valueOf(footer.get(0)));
            originView.setText("¥" + MallUtil.doubleToString((Double) footer.get(1)));
            discountView.setText("-¥" + MallUtil.doubleToString((Double) footer.get(2)));
            couponView.setText(couponText);
            // A three-element footer hides the score row. A fourth element shows the row with that
            // element as its text: [invoice, 100.0, 10.0] hides it, and appending 300 shows 300.
            scoreRow.setVisibility(footer.size() > 3 ? View.VISIBLE : View.GONE);
            if (footer.size() > 3) {
                scoreTextView.setText(String.valueOf(footer.get(3)));
            }
        }
    }
}
