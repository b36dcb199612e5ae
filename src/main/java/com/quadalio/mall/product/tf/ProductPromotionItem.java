/*
 * Coupon row. setClsId requests "ProductCouponFilter" for a product class and, on a 200 answer,
 * appends one tappable chip per coupon after the fixed title. A tap checks login at that moment.
 * Without a login it asks the listener to handle sign-in; otherwise it posts the coupon id to
 * "CouponReceive" and shows a toast when the answer arrives.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.ToastUtils;
import com.quadalio.mall.Utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领券一行：商品可领的优惠券，登录后点击领取
 */
public class ProductPromotionItem extends LinearLayout {
    private OnTapCouponItemListener listener;

    public interface OnTapCouponItemListener {
        void couponLoginAction();
    }

    public ProductPromotionItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(MallUtil.dp2px(context, 10), 0, 0, 0);
        TextView title = new TextView(context);
        title.setText("领券");
        title.setTextColor(getResources().getColor(R.color.textNormal));
        addView(title);
    }

    public void setClsId(String clsId) {
        // Each call issues a new request and appends its chips to those already shown.
        JSONObject params = new JSONObject();
        try {
            params.put("PROD_CLS_ID", clsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance(getContext()).requestAsyn("ProductCouponFilter", 1, params, new HttpClient.ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Other codes, parse errors and failed requests add no chips, leaving only the
                    // title.
                    if (object.getInt("CODE") == 200) {
                        showCoupons(object.getJSONArray("DATA"));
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

    private void showCoupons(JSONArray coupons) {
        int padding = MallUtil.dp2px(getContext(), 6);
        for (int i = 0; i < coupons.length(); i++) {
            // Captured per chip so each tap claims its own coupon.
            final JSONObject coupon = coupons.optJSONObject(i);
            TextView couponView = new TextView(getContext());
            couponView.setText(coupon.optString("CP_NAME"));
            couponView.setTextColor(getResources().getColor(R.color.banner_red));
            couponView.setBackgroundResource(R.drawable.corner_gray);
            couponView.setPadding(padding, 0, padding, 0);
            couponView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at tap time, so a login that happens after the chips were built
                    // takes effect without reloading them.
                    if (!UserInfo.instance().isLogin()) {
                        if (listener != null) {
                            listener.couponLoginAction();
                        }
                        // When not logged in, no claim request is sent.
                        return;
                    }
                    receive(coupon.optInt("CP_ID"));
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Chips are padded 6 dp horizontally and spaced 12 dp from the item to their left.
            params.setMargins(padding * 2, 0, 0, 0);
            addView(couponView, params);
        }
    }

    private void receive(int couponId) {
        JSONObject params = new JSONObject();
        try {
            params.put("CP_ID", couponId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance(getContext()).requestAsyn("CouponReceive", 1, params, new HttpClient.AnswerCallBack(getContext()) {
            @Override
            protected void onAnswer(JSONObject answer) {
                // The toast is shown only from onAnswer.
                ToastUtils.showToast(getContext(), "领取成功");
            }
        });
    }

    public void setOnTapCouponItemListener(OnTapCouponItemListener listener) {
        this.listener = listener;
    }
}
