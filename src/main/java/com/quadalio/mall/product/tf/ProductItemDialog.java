/*
 * Wraps a bottom-anchored Dialog around one TFProductItemView. itemShow pushes the limit, sell
 * type, price and the color and size lists into the view, loads the header image and shows the
 * dialog. Either of the view's two actions closes the dialog before being forwarded to
 * OnProductItemDialogListener.
 */
package com.quadalio.mall.product.tf;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.product.ProductSizeItem;

import java.util.ArrayList;

/**
 * 底部弹出的规格选择框，内容是 TFProductItemView；确定或加入购物车后关闭
 */
public class ProductItemDialog {
    private final Dialog dialog;
    private final TFProductItemView itemView;
    private OnProductItemDialogListener listener;

    public interface OnProductItemDialogListener {
        void confirmProductItem(ProductSizeItem sizeItem);

        void addProductItem(ProductSizeItem sizeItem);
    }

    public ProductItemDialog(Context context) {
        // The BottomDialog style, bottom gravity and full-width layout below make the dialog a
        // sheet along the screen's bottom edge.
        dialog = new Dialog(context, R.style.BottomDialog);
        itemView = new TFProductItemView(context);
        dialog.setContentView(itemView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setOnProductItemListener(new TFProductItemView.OnProductItemListener() {
            @Override
            public void confirmProductItem(ProductSizeItem productSizeItem) {
                // Dismissed first, so the listener runs with the dialog already closed.
                dialog.dismiss();
                if (listener != null) {
                    listener.confirmProductItem(productSizeItem);
                }
            }

            @Override
            public void addProductItem(ProductSizeItem productSizeItem) {
                // Same order as confirm: close the dialog, then forward the chosen size item.
                dialog.dismiss();
                if (listener != null) {
                    listener.addProductItem(productSizeItem);
                }
            }
        });
    }

    /**
     * limitQty 为 Integer.MAX_VALUE 时不限购
     */
    public void itemShow(ArrayList<ProductColorInfo> colorArr, ArrayList<ProductSizeItem> sizeArr, double price,
                         int limitQty, int sellType, int eventType, ProductSizeItem current) {
        // The no-limit marker Integer.MAX_VALUE is passed to the view as 0, so the short overload
        // sends 0, while a real limit such as 5 passes through unchanged.
        itemView.setLimit(limitQty == Integer.MAX_VALUE ? 0 : limitQty);
        itemView.setSellType(sellType);
        itemView.setItemPrice(price);
        // Without a current size item the view gets the three-argument form; with one, the item is
        // passed along as a fourth argument.
        if (current == null) {
            itemView.setItemInfo(colorArr, sizeArr, eventType);
        } else {
            itemView.setItemInfo(colorArr, sizeArr, eventType, current);
        }
        // The header image prefers the current size item's cover, then the first color's cover,
        // and uses an empty path when no colors exist.
        String cover = current != null ? current.getCover() : colorArr.isEmpty() ? "" : colorArr.get(0).getCover();
        // The image is requested at 80 dp square.
        int size = MallUtil.dp2px(dialog.getContext(), 80);
        GlideApp.with(dialog.getContext()).load(MallUtil.qnUrl(cover, size, size))
                .placeholder(R.drawable.placehold_main)
                .into((ImageView) itemView.findViewById(R.id.tf_product_item_image));
        dialog.show();
    }

    public void itemShow(ArrayList<ProductColorInfo> colorArr, ArrayList<ProductSizeItem> sizeArr, double price, int eventType) {
        // Short form: no purchase limit, sell type 1 and no preselected item.
        itemShow(colorArr, sizeArr, price, Integer.MAX_VALUE, 1, eventType, null);
    }

    public void setOnProductItemDialogListener(OnProductItemDialogListener listener) {
        this.listener = listener;
    }
}
