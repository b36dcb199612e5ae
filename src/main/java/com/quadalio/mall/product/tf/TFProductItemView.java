/*
 * Shows a product's color and size picker with price, stock text and a quantity stepper, and
 * reports the chosen size with its count to a listener. setItemInfo builds row-wrapped color
 * buttons, groups the sizes under their colors, then builds the size buttons for the highlighted
 * color. Each button's tag is its index, colorView and sizeView hold the highlighted buttons, and
 * sizeArray holds the current color's sizes, so a size tag indexes into it. Choosing an in-stock
 * size refreshes price and stock through updateItemInfo and stores it as currentProductSizeItem,
 * which the plus button checks. Confirm and add both pass through chosenItemInStock before calling
 * the listener.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalio.mall.GmallApplication;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.ToastUtils;
import com.quadalio.mall.product.ProductSizeItem;

import java.util.ArrayList;
import java.util.List;

public class TFProductItemView extends RelativeLayout {

    private ImageView imageView;
    private TextView priceView;
    private TextView stockView;
    private TextView describeView;
    private TextView colorView;
    private TextView sizeView;
    private TextView addProduct;
    /**
     * Last size passed to updateItemInfo or preset by the four-argument setItemInfo; changeCount
     * measures stock against it and refuses any increment while it is null.
     */
    private ProductSizeItem currentProductSizeItem;

    /**
     * Base spacing of 10dp in pixels; button height is three times this, and margins and paddings
     * are halves or multiples of it.
     */
    private int padding;
    private LinearLayout wrapView;
    private LinearLayout sizeWrap;
    /**
     * Colors in display order; setItemSize attaches each one's own sizes, and color button tags
     * index this list.
     */
    private ArrayList<ProductColorInfo> colorArr;
    /**
     * Sizes of the color currently shown, replaced by fetchSizeWithLocalData; size button tags
     * index this list, so it must stay in step with the buttons in sizeWrap.
     */
    private ArrayList<ProductSizeItem> sizeArray = new ArrayList();
    private TextView countView;
    private OnProductItemListener listener;
    /**
     * Purchase limit; 0 means no limit, both for the count check in changeCount and for the extra
     * stock text.
     */
    private int limit = 0;
    /**
     * 1 makes updateItemInfo show the size's sale price; any other value shows its event price.
     */
    private int eventType;

    public TFProductItemView(Context context) {
        super(context);
        initView();
    }

    public TFProductItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflates into this view itself, so every findViewById below finds children of the
        // inflated layout.
        View.inflate(getContext(), R.layout.tf_product_item_view, this);
        padding = MallUtil.dp2px(getContext(), 10);
        imageView = (ImageView) findViewById(R.id.tf_product_item_image);
        priceView = findViewById(R.id.tf_product_item_price);
        addProduct = findViewById(R.id.tf_product_item_add);
        stockView = findViewById(R.id.tf_product_item_stock);
        describeView = findViewById(R.id.tf_product_item_describe);
        TextView minusView = findViewById(R.id.tf_product_minus);
        // Minus starts disabled because the count starts at 1; changeCount enables it on the first
        // successful increment.
        minusView.setText("-");
        minusView.setEnabled(false);
        minusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCount(false);
            }
        });
        TextView addView = findViewById(R.id.tf_product_add);
        addView.setText("+");
        addView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCount(true);
            }
        });
        countView = findViewById(R.id.tf_product_count);
        countView.setText("1");
        TextView ensureView = findViewById(R.id.tf_product_item_ensure);
        ensureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmProductItem();
            }
        });
        // Hidden until setSellType is called with 0.
        addProduct.setVisibility(View.GONE);
        addProduct.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addProductItem();
            }
        });
    }

    public void setItemInfo(ArrayList<ProductColorInfo> colorArr, ArrayList<ProductSizeItem> sizeArr, int eventType) {
        this.colorArr = colorArr;
        this.eventType = eventType;
        wrapView = findViewById(R.id.tf_product_scroll_wrap);
        sizeWrap = findViewById(R.id.tf_product_scroll_size_wrap);
        // Must run before setItemSize: with no preset item the color at index 0 is highlighted,
        // and setItemSize reads colorView's tag to choose which sizes to show.
        loadItemButton(wrapView, true, null);
        TextView textView = new TextView(getContext());
        textView.setTextSize(15);
        setItemSize(sizeArr, null);
    }

    public void setItemInfo(ArrayList<ProductColorInfo> colorArr, ArrayList<ProductSizeItem> sizeArr
            , int eventType, ProductSizeItem productSizeItem) {
        this.colorArr = colorArr;
        this.eventType = eventType;
        wrapView = findViewById(R.id.tf_product_scroll_wrap);
        sizeWrap = findViewById(R.id.tf_product_scroll_size_wrap);
        // Highlights the color whose trimmed name equals the preset item's color name; if none
        // matches, colorView keeps any earlier value, or stays null and setItemSize falls back to
        // index 0.
        loadItemButton(wrapView, true, productSizeItem);
        TextView textView = new TextView(getContext());
        textView.setTextSize(15);
        // Set before the sizes are built so the plus button has a stock reference even if no size
        // button matches; a match in loadItemButton replaces it through updateItemInfo.
        currentProductSizeItem = productSizeItem;
        setItemSize(sizeArr, productSizeItem);
    }

    /**
     * Regroups sizeArr under each color by matching colorId to the color's id. Each color then
     * owns the sizes later read by fetchSizeWithLocalData. The size row shown afterwards is the
     * one for the highlighted color, or for the color at index 0 when none is highlighted.
     */
    public void setItemSize(ArrayList<ProductSizeItem> sizeArr, ProductSizeItem productSizeItem) {
        Log.e("color before=", colorArr.toString());
        if (colorArr != null && colorArr.size() > 0) {
            if (sizeArr != null && sizeArr.size() > 0) {
                for (int i = 0; i < colorArr.size(); ++i) {
                    ProductColorInfo colorInfo = colorArr.get(i);
                    List<ProductSizeItem> sizeItemList = new ArrayList<>();
                    for (int j = 0; j < sizeArr.size(); j++) {
                        ProductSizeItem sizeItem = sizeArr.get(j);
                        // Matched by id, so a size whose colorId matches no color lands in no
                        // list, and a color with no matching sizes gets an empty list and an empty
                        // size row.
                        if (colorInfo.getId() == sizeItem.getColorId()) {
                            sizeItemList.add(sizeItem);
                        }
                    }
                    colorInfo.setProductSizeItemList(sizeItemList);
                }
            }
        }
        Log.e("color after=", colorArr.toString());
        // colorView's tag is its index in colorArr, set by loadItemButton; with colorView null,
        // index 0 is used.
        fetchSizeWithLocalData(colorView == null ? 0 : (int) colorView.getTag(), productSizeItem);
    }

    public void setSellType(int type) {
        // Type 0 shows the add-to-cart button; any other type hides it.
        if (type != 0) {
            addProduct.setVisibility(View.GONE);
        } else {
            addProduct.setVisibility(View.VISIBLE);
        }
    }

    public void setItemPrice(double price) {
        String priceTxt = MallUtil.doubleToString(price);
        // Same yen-sign prefix as updateItemInfo, which overwrites this text when a size is
        // selected.
        priceTxt = "\u00a5" + priceTxt;
        priceView.setText(priceTxt);
    }

    /**
     * Read only when the count changes or a size's info is refreshed, so stock text already shown
     * keeps the old limit until the next updateItemInfo.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Builds plain color labels in rows sized the same way as loadItemButton, with no tags,
     * listeners or highlight.
     */
    private void loadColorView() {
        Rect rect = new Rect();
        TextView textView = findViewById(R.id.tf_product_item_stock);
        TextPaint tp = textView.getPaint();

        int maxWidth = 0;
        for (int i = 0; i < colorArr.size(); ++i) {
            ProductColorInfo colorInfo = colorArr.get(i);
            tp.getTextBounds(colorInfo.getName(), 0, colorInfo.getName().length(), rect);
            int tempWidth = rect.width();
            if (maxWidth < tempWidth) {
                maxWidth = tempWidth;
            }
        }

        // Every label gets the width of the widest one; rows hold as many as fit the screen
        maxWidth += 2 * padding;
        int width = MallUtil.screenWidth(getContext()) - 2 * padding;
        int countPer = width / (maxWidth + padding);

        LinearLayout layout = null;
        for (int i = 0; i < colorArr.size(); ++i) {
            if (i % countPer == 0) {
                layout = new LinearLayout(getContext());
                layout.setBackgroundColor(Color.WHITE);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding);
                lp.setMargins(0, padding, 0, 0);
                wrapView.addView(layout, lp);
            }

            TextView colorView = new TextView(getContext());
            colorView.setBackground(getResources().getDrawable(R.drawable.corner_gray));
            colorView.setTextColor(getResources().getColor(R.color.colorLightGray));
            colorView.setGravity(Gravity.CENTER);
            colorView.setPadding(padding / 2, 0, padding / 2, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(maxWidth, 3 * padding);
            lp.setMargins(padding / 2, 0, padding / 2, 0);
            layout.addView(colorView, lp);

            colorView.setText(colorArr.get(i).getName());
        }
    }

    OnClickListener colorListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are indexes into colorArr; tapping the already highlighted color does nothing,
            // so the chosen size is kept.
            int position = (int) v.getTag();
            if (colorView != null && position == (int) colorView.getTag()) {
                return;
            }
            // Loads the color's cover sized eight paddings square, with a placeholder while it
            // loads.
            String imageUrl = MallUtil.qnUrl(colorArr.get(position).getCover(),
                    8 * padding, 8 * padding);
            GlideApp.with(getContext()).load(imageUrl)
                    .placeholder(getResources().getDrawable(R.drawable.placehold_main)).into(imageView);
            // Stock and choice texts are cleared because the old size no longer applies; they are
            // refilled only if the new color has an in-stock size.
            stockView.setText("");
            describeView.setText("");
            TextView selectView = (TextView) v;
            selectView.setBackground(getResources().getDrawable(R.drawable.corner_red_bg));
            selectView.setTextColor(Color.WHITE);
            if (colorView != null) {
                colorView.setBackground(getResources().getDrawable(R.drawable.corner_gray));
                colorView.setTextColor(getResources().getColor(R.color.colorLightGray));
            }
            colorView = selectView;
            if (sizeView != null) {
                sizeView.setBackground(getResources().getDrawable(R.drawable.corner_gray));
                sizeView.setTextColor(getResources().getColor(R.color.colorLightGray));
            }
            // Clearing sizeView before rebuilding makes loadItemButton auto-select the new color's
            // first in-stock size, since no preset item is passed.
            sizeView = null;
            fetchSizeWithLocalData(position, null);
        }
    };

    private void fetchSizeWithLocalData(int position, ProductSizeItem productSizeItem) {
        // Reads the list attached by setItemSize; a position outside colorArr makes ArrayList.get
        // throw.
        this.sizeArray = (ArrayList<ProductSizeItem>) colorArr.get(position).getProductSizeItemList();
        loadSizeView(productSizeItem);
    }

    private void loadSizeView(ProductSizeItem productSizeItem) {
        // Old size buttons are removed so the row shows only the current color's sizes.
        sizeWrap.removeAllViews();
        loadItemButton(sizeWrap, false, productSizeItem);
    }

    private void loadItemButton(LinearLayout parentLayout, boolean isColor, ProductSizeItem productSizeItem) {
        Rect rect = new Rect();
        TextView textView = findViewById(R.id.tf_product_item_stock);
        TextPaint tp = textView.getPaint();
        // Raw list chosen only for its size; the text and tag logic below read colorArr or
        // sizeArray directly by the same index.
        ArrayList arrayList = isColor ? colorArr : sizeArray;

        int maxWidth = 0;
        for (int i = 0; i < arrayList.size(); ++i) {
            String tempText = isColor ? colorArr.get(i).getName() : sizeArray.get(i).getSpecName();
            // Text is measured with the stock view's paint, so widths follow that view's text size
            // rather than the buttons' size 12.
            tp.getTextBounds(tempText, 0, tempText.length(), rect);
            int tempWidth = rect.width();
            if (maxWidth < tempWidth) {
                maxWidth = tempWidth;
            }
        }

        // Every button gets the width of the widest label; rows hold as many as fit the screen
        maxWidth += 2 * padding;
        int width = MallUtil.screenWidth(getContext()) - 2 * padding;
        // With padding 30px, a widest label of 60px makes maxWidth 120; on a 1080px screen width
        // is 1020 and countPer is 1020 / 150 = 6, so buttons 0 to 5 share the first row.
        int countPer = width / (maxWidth + padding);

        LinearLayout layout = null;
        for (int i = 0; i < arrayList.size(); ++i) {
            // A new row opens at every multiple of countPer; the other buttons go into the row
            // opened last.
            if (i % countPer == 0) {
                layout = new LinearLayout(getContext());
                layout.setBackgroundColor(Color.WHITE);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding);
                lp.setMargins(0, padding, 0, 0);
                parentLayout.addView(layout, lp);
            }

            TextView orderView = new TextView(getContext());
            orderView.setBackground(getResources().getDrawable(R.drawable.corner_gray));
            orderView.setTextColor(getResources().getColor(R.color.colorLightGray));
            orderView.setGravity(Gravity.CENTER);
            orderView.setPadding(padding / 2, 0, padding / 2, 0);
            orderView.setTextSize(12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(maxWidth, 3 * padding);
            lp.setMargins(padding / 2, 0, padding / 2, 0);
            layout.addView(orderView, lp);

            ProductSizeItem sizeItem = null;
            String viewText = isColor ? colorArr.get(i).getName() : sizeArray.get(i).getSpecName();
            if (!isColor) {
                sizeItem = sizeArray.get(i);
            }
            orderView.setText(viewText);
            // The tag is the index into colorArr or sizeArray, which the listeners, setItemSize
            // and chosenItemInStock use to find the item behind a button.
            orderView.setTag(i);
            if (isColor) {
                orderView.setOnClickListener(colorListener);
                if (productSizeItem != null) {
                    // Compared after trimming, so surrounding spaces do not block the match; with
                    // several matches each is highlighted but colorView keeps the last.
                    if (productSizeItem.getColorName().trim().equals(orderView.getText().toString().trim())) {
                        colorView = orderView;
                        colorView.setBackground(getResources().getDrawable(R.drawable.corner_red_bg));
                        colorView.setTextColor(Color.WHITE);
                    }
                } else {
                    if (i == 0) {
                        colorView = orderView;
                        colorView.setBackground(getResources().getDrawable(R.drawable.corner_red_bg));
                        colorView.setTextColor(Color.WHITE);
                    }
                }
            } else {
                // Remaining stock is listQty minus saleQty; e.g. 10 listed and 10 sold leaves 0,
                // so the button gets the gray background and no listener and can never be
                // selected.
                if (sizeItem.getListQty() - sizeItem.getSaleQty() > 0) {
                    orderView.setOnClickListener(sizeListener);
                    if (productSizeItem != null) {
                        // A preset item selects the in-stock size with the same trimmed spec name
                        // and shows its price and stock at once.
                        if (productSizeItem.getSpecName().trim().equals(orderView.getText().toString().trim())) {
                            sizeView = orderView;
                            sizeView.setBackground(getResources().getDrawable(R.drawable.corner_red_bg));
                            sizeView.setTextColor(Color.WHITE);
                            updateItemInfo((int) orderView.getTag());
                        }
                    } else {
                        // Without a preset only the first in-stock size is selected, since later
                        // ones see sizeView set; e.g. sizes A (0 left), B (3 left), C (5 left)
                        // select B.
                        if (sizeView == null) {
                            sizeView = orderView;
                            sizeView.setBackground(getResources().getDrawable(R.drawable.corner_red_bg));
                            sizeView.setTextColor(Color.WHITE);
                            updateItemInfo((int) orderView.getTag());
                        }
                    }
                } else {
                    orderView.setBackground(getResources().getDrawable(R.drawable.corner_gray_bg));
                    orderView.setTextColor(getResources().getColor(R.color.colorLightGray));
                }
            }
        }
    }

    OnClickListener sizeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (sizeView != null) {
                // Re-tapping the highlighted size does nothing; sizes without stock never reach
                // here because they get no listener.
                if (position == (int)sizeView.getTag()) {
                    return;
                }
            }

            // Price and stock text update first; the previous button is then reset to gray and
            // sizeView moves to the new one.
            updateItemInfo(position);
            TextView selectView = (TextView) v;
            selectView.setBackground(getResources().getDrawable(R.drawable.corner_red_bg));
            selectView.setTextColor(Color.WHITE);
            if (sizeView != null) {
                sizeView.setBackground(getResources().getDrawable(R.drawable.corner_gray));
                sizeView.setTextColor(getResources().getColor(R.color.colorLightGray));
            }
            sizeView = selectView;
        }
    };

    private void updateItemInfo(int pos) {
        ProductSizeItem productSizeItem = sizeArray.get(pos);
        // Stored so changeCount can check the next increment against this size's remaining stock.
        currentProductSizeItem = productSizeItem;
        String salePrice = eventType == 1
                ? "\u00a5" + MallUtil.doubleToString(productSizeItem.getSalePrice()) :
                "\u00a5" + MallUtil.doubleToString(productSizeItem.getEventPrice());
        priceView.setText(salePrice);

        // The '?' in the stock string becomes remaining stock clamped at 0: listQty 10 and saleQty
        // 12 give -2, shown as 0.
        String description = getResources().getString(R.string.product_stock)
                .replace("?", (String.valueOf(productSizeItem.getListQty()
                        - productSizeItem.getSaleQty() < 0 ? 0 : productSizeItem.getListQty()
                        - productSizeItem.getSaleQty())));
        // With a nonzero limit, the limit text follows the stock text after two spaces.
        if (limit != 0) {
            StringBuffer stringBuffer = new StringBuffer(description);
            stringBuffer.append("  本产品限购" + limit + "件");
            stockView.setText(stringBuffer.toString());
        } else {
            stockView.setText(description);
        }

        // The choice line shows the item's own color and spec names.
        description = getResources().getString(R.string.product_choose)
                + "：" + productSizeItem.getColorName() + "  " + productSizeItem.getSpecName();
        describeView.setText(description);
    }

    private void changeCount(boolean increment) {
        // countView is written only by initView and this method, so it holds a whole number.
        int currentCount = Integer.parseInt(countView.getText().toString());
        TextView subView = findViewById(R.id.tf_product_minus);
        if (increment) {
            ++currentCount;
            // Limit is checked before stock: with limit 3 and count 3, the tap makes 4, shows the
            // limit toast and writes nothing back.
            if (limit != 0 && currentCount > limit) {
                ToastUtils.showToast(GmallApplication.mContext, getResources().getString(R.string.limit));
                return;
            }
            // No selected size counts as no stock; e.g. listQty 10 and saleQty 8 allow counts up
            // to 2.
            if (currentProductSizeItem == null
                    || currentCount > currentProductSizeItem.getListQty() - currentProductSizeItem.getSaleQty()) {
                ToastUtils.showToast(GmallApplication.mContext, "超出库存");
                return;
            }
            if (!subView.isEnabled()) {
                subView.setEnabled(true);
                subView.setTextColor(getResources().getColor(R.color.textNormal));
            }
        } else {
            // Decrementing from 2 to 1 leaves minus enabled; only a tap at 1 disables and grays
            // it, and it stays so until the next successful increment.
            if (currentCount <= 1) {
                subView.setEnabled(false);
                subView.setTextColor(getResources().getColor(R.color.colorLine));
                return;
            }
            --currentCount;
        }

        // Changing color or size does not reset the count; chosenItemInStock rechecks it against
        // the chosen size.
        countView.setText(String.valueOf(currentCount));
    }

    /**
     * Needs a selected size with stock left for the displayed count. The count is written onto
     * the item itself before it is handed to the listener. With no listener set, nothing is
     * reported.
     */
    private void confirmProductItem() {
        ProductSizeItem productSizeItem = chosenItemInStock();
        if (productSizeItem != null && listener != null) {
            productSizeItem.setCount(Integer.parseInt(countView.getText().toString()));
            listener.confirmProductItem(productSizeItem);
        }
    }

    /**
     * The chosen size when it has stock left for the displayed count; otherwise a toast says why
     * and null is returned.
     */
    private ProductSizeItem chosenItemInStock() {
        if (sizeView == null) {
            Toast.makeText(getContext(), "请选择规格", Toast.LENGTH_SHORT).show();
            return null;
        }

        // The tag indexes sizeArray, which holds the current color's sizes because sizeView is
        // cleared whenever the color changes.
        int position = (int) sizeView.getTag();
        ProductSizeItem productSizeItem = sizeArray.get(position);
        // Checks run in order: no size, no stock left, then count above stock.
        if (productSizeItem.getListQty() - productSizeItem.getSaleQty() <= 0) {
            Toast.makeText(getContext(), "暂无库存", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Catches a count set for an earlier size: e.g. count 4 picked on a size with 5 left, then
        // a switch to one with 3 left, fails here.
        if (Integer.parseInt(countView.getText().toString()) > productSizeItem.getListQty() - productSizeItem.getSaleQty()) {
            Toast.makeText(getContext(), "超出库存", Toast.LENGTH_SHORT).show();
            return null;
        }
        return productSizeItem;
    }

    /**
     * Same checks and count handling as confirmProductItem but reports through addProductItem; it
     * runs from the add button, shown only for sell type 0.
     */
    public void addProductItem() {
        ProductSizeItem productSizeItem = chosenItemInStock();
        if (productSizeItem != null && listener != null) {
            // The count is written onto the size object from sizeArray itself, so it stays on that
            // object after the call.
            productSizeItem.setCount(Integer.parseInt(countView.getText().toString()));
            listener.addProductItem(productSizeItem);
        }
    }

    /**
     * Without a listener, confirm and add still run the stock checks and toasts but report
     * nothing.
     */
    public void setOnProductItemListener(OnProductItemListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the chosen size with its count set; confirm comes from the ensure button, add from
     * the add button.
     */
    public interface OnProductItemListener {
        public void confirmProductItem(ProductSizeItem productSizeItem);
        public void addProductItem(ProductSizeItem productSizeItem);
    }
}
