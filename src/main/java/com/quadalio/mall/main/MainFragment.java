/*
 * Builds the home screen. Each onCreateView inflates the list, binds it to a shared adapter and
 * starts a HomeFilter request whose DATA array replaces the rows. Each row shows name, price and a
 * cover loaded through Glide from the URL that MallUtil.qnUrl builds with 200 and 200. A tap
 * routes by TYPE to a product page, a group-buy page, or a full-screen spin view laid over the
 * activity content. A separate entry opens the personal note page for signed-in users and the
 * login screen for everyone else.
 */
package com.quadalio.mall.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.JsonArrayAdapter;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.product.ShopActivity;
import com.quadalio.mall.product.TFProductActivity;
import com.quadalio.mall.product.tf.AssembleProductActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 首页：服务器给出的商品列表（普通商品、拼团商品、360°旋转商品）
 */
public class MainFragment extends Fragment {
    /**
     * Kept as a field rather than per view, so the rows survive view recreation until the next
     * HomeFilter answer replaces them.
     */
    private final JsonArrayAdapter adapter = new JsonArrayAdapter(R.layout.main_item) {
        @Override
        protected void bind(View view, JSONObject item) {
            ((TextView) view.findViewById(R.id.main_item_name)).setText(item.optString("NAME"));
            ((TextView) view.findViewById(R.id.main_item_price)).setText("¥" + MallUtil.doubleToString(item.optDouble("PRICE")));
            ImageView cover = view.findViewById(R.id.main_item_cover);
            GlideApp.with(view.getContext()).load(MallUtil.qnUrl(item.optString("COVER"), 200, 200))
                    .placeholder(R.drawable.placehold_main).into(cover);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ListView listView = view.findViewById(R.id.main_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the list position is the adapter index directly.
                openItem(adapter.getItem(position));
            }
        });
        view.findViewById(R.id.main_note_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.instance().isLogin()) {
                    NotePersonalActivity.start(getContext());
                } else {
                    startActivity(new Intent(getContext(), TFLoginActivity.class));
                }
            }
        });
        // Runs on every view creation, so each recreated view fetches the home list again.
        fetchHome();
        return view;
    }

    /**
     * 首页的 360° 旋转商品
     */
    public static class MainSpinImage {
        /**
         * Kept whole so the getters read it on demand; only COLORS is parsed up front.
         */
        private final JSONObject data;
        private final ArrayList<SpinImageColor> colorArrayList = new ArrayList<>();

        /** 一种颜色：色值 "#RRGGBB" 和该颜色的旋转图 */
        public static class SpinImageColor {
            private final String color;
            private final String cover;

            /**
             * A missing COLOR or COVER becomes an empty string.
             */
            SpinImageColor(JSONObject object) {
                color = object.optString("COLOR");
                cover = object.optString("COVER");
            }

            public String getColor() {
                return color;
            }

            public String getCover() {
                return cover;
            }
        }

        public MainSpinImage(JSONObject data) {
            this.data = data;
            JSONArray colors = data.optJSONArray("COLORS");
            // A missing COLORS array leaves the list empty rather than failing.
            for (int i = 0; colors != null && i < colors.length(); i++) {
                colorArrayList.add(new SpinImageColor(colors.optJSONObject(i)));
            }
        }

        public int getId() {
            return data.optInt("ID");
        }

        public String getName() {
            return data.optString("NAME");
        }

        public String getCover() {
            return data.optString("COVER");
        }

        public double getPrice() {
            // Defaults to 0 instead of NaN when PRICE is missing.
            return data.optDouble("PRICE", 0);
        }

        public String getDuration() {
            return data.optString("DURATION");
        }

        public String getDescribe() {
            return data.optString("DESCRIBE");
        }

        /**
         * Returned as a string, which onShopClick passes unchanged as the shop screen's "id"
         * extra.
         */
        public String getStoreId() {
            return data.optString("STORE_ID");
        }

        public ArrayList<SpinImageColor> getColorArrayList() {
            return colorArrayList;
        }
    }

    /** 旋转商品盖在首页上显示 */
    private void openSpin(JSONObject item) {
        // The spin view is added to android.R.id.content so that it covers the whole activity, and
        // onBackClick removes it from that same parent.
        final ViewGroup content = getActivity().findViewById(android.R.id.content);
        final SpinProductView spinView = new SpinProductView(getContext(), new MainSpinImage(item));
        spinView.setOnSpinViewListener(new SpinProductView.OnSpinViewListener() {
            @Override
            public void onBackClick() {
                content.removeView(spinView);
            }

            @Override
            public void onShopClick(String storeId) {
                Intent intent = new Intent(getContext(), ShopActivity.class);
                intent.putExtra("id", storeId);
                startActivity(intent);
            }

            @Override
            public void onProductClick(int sid) {
                Intent intent = new Intent(getContext(), TFProductActivity.class);
                // The product id arrives as an int and is sent as a string, matching how openItem
                // passes "id".
                intent.putExtra("id", String.valueOf(sid));
                startActivity(intent);
            }
        });
        content.addView(spinView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** 普通商品打开商品页（众筹商品带上 fundingId），拼团商品打开拼团页，旋转商品盖在首页上 */
    private void openItem(JSONObject item) {
        // TYPE values other than 1, 2 and 3 fall through every branch and open nothing.
        if (item.optInt("TYPE") == 3) {
            openSpin(item);
        } else if (item.optInt("TYPE") == 2) {
            Intent intent = new Intent(getContext(), AssembleProductActivity.class);
            intent.putExtra("id", item.optString("ID"));
            startActivity(intent);
        } else if (item.optInt("TYPE") == 1) {
            Intent intent = new Intent(getContext(), TFProductActivity.class);
            intent.putExtra("id", item.optString("ID"));
            // fundingId is added only when positive, so 0 or a missing FUNDING_ID leaves the extra
            // out.
            if (item.optInt("FUNDING_ID") > 0) {
                intent.putExtra("fundingId", item.optInt("FUNDING_ID"));
            }
            startActivity(intent);
        }
    }

    private void fetchHome() {
        // Sent with no parameters; the answer only replaces the adapter's rows.
        HttpClient.getInstance(getContext()).requestAsyn("HomeFilter", 1, null, new HttpClient.AnswerCallBack(getContext()) {
            @Override
            protected void onAnswer(JSONObject answer) throws JSONException {
                adapter.setRows(answer.getJSONArray("DATA"));
            }
        });
    }
}
