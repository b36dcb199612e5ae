/*
 * Section of recommended products. showTemplateView sends the template id and optional class and
 * category ids to "GuessProductFilter". On a 200 answer, addSection appends a title and a
 * horizontal row of product cards for the GUESS list, then for the HOT list. Tapping a card opens
 * TFProductActivity with the product's ID as the "id" extra.
 */
package com.quadalio.mall.product.tf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.product.TFProductActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "猜你喜欢" 和 "同样热销"：服务器按模板挑选的商品，点击打开商品页
 */
public class ProductGuessAndHotView extends LinearLayout {
    /**
     * Optional; when null, cards start the product page from the view's own context.
     */
    private Activity activity;

    public ProductGuessAndHotView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * templateInfo must be non-null. A null prodClsId or categoryId leaves that key out of the
     * request.
     */
    public void showTemplateView(JSONObject templateInfo, String prodClsId, String categoryId) {
        JSONObject params = new JSONObject();
        try {
            params.put("TEMPLATE_ID", templateInfo.optInt("TEMPLATE_ID"));
            if (prodClsId != null) {
                params.put("PROD_CLS_ID", prodClsId);
            }
            if (categoryId != null) {
                params.put("CATEGORY_ID", categoryId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance(getContext()).requestAsyn("GuessProductFilter", 1, params, new HttpClient.ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Any other code, a parse error or a failed request adds nothing, so the view
                    // stays empty.
                    if (object.getInt("CODE") == 200) {
                        JSONObject data = object.getJSONObject("DATA");
                        addSection("猜你喜欢", data.getJSONArray("GUESS"));
                        // getJSONArray throws if GUESS is missing, and HOT is then skipped too
                        // because both share one try block.
                        addSection("同样热销", data.getJSONArray("HOT"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
            }
        });
    }

    private void addSection(String title, JSONArray products) {
        // An empty list adds neither a title nor a row.
        if (products.length() == 0) {
            return;
        }
        int padding = MallUtil.dp2px(getContext(), 10);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setPadding(padding, padding, padding, 0);
        titleView.setTextColor(getResources().getColor(R.color.textNormal));
        addView(titleView);
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
        addView(row);
        // Card width splits the screen into three after removing the row's padding (padding/2 each
        // side) and each card's margins (padding/2 each side, three cards), 4 * padding in total.
        // At 1080 px with 30 px padding, each card is (1080 - 120) / 3 = 320 px.
        int size = (MallUtil.screenWidth(getContext()) - padding * 4) / 3;
        for (int i = 0; i < products.length(); i++) {
            // Final, so each card's click handler opens its own product.
            final JSONObject product = products.optJSONObject(i);
            LinearLayout item = (LinearLayout) inflate(getContext(), R.layout.guess_item, null);
            GlideApp.with(getContext()).load(MallUtil.qnUrl(product.optString("COVER"), size, size))
                    .placeholder(R.drawable.placehold_main).into((ImageView) item.findViewById(R.id.guess_item_cover));
            ((TextView) item.findViewById(R.id.guess_item_name)).setText(product.optString("NAME"));
            ((TextView) item.findViewById(R.id.guess_item_price)).setText("¥" + MallUtil.doubleToString(product.optDouble("PRICE")));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Prefers the activity given through setActivity when one is set.
                    Context context = activity != null ? activity : getContext();
                    Intent intent = new Intent(context, TFProductActivity.class);
                    intent.putExtra("id", product.optString("ID"));
                    context.startActivity(intent);
                }
            });
            // The fixed width keeps cards equal and matches the image size requested above.
            LayoutParams params = new LayoutParams(size, LayoutParams.WRAP_CONTENT);
            params.setMargins(padding / 2, 0, padding / 2, 0);
            row.addView(item, params);
        }
    }
}
