/*
 * Shows a product's media in a square ViewPager with a page counter laid over its bottom-right
 * corner. loadView rebuilds the page list, putting a video player first when a video source is
 * given and then one image per slide. It then installs an adapter that hands those same stored
 * views to the pager. A page-change listener keeps the counter text matched to the selected page.
 */
package com.quadalio.mall.product;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;

import java.util.ArrayList;

import cn.jzvd.JzvdStd;

/**
 * 商品主图：可翻页的轮播图；有视频时第一页是视频播放器
 */
public class ProductMediaView extends FrameLayout {
    private final ArrayList<View> pages = new ArrayList<>();
    private final ViewPager pager;
    private final TextView indicator;

    public ProductMediaView(Context context) {
        super(context);
        int width = MallUtil.screenWidth(context);
        pager = new ViewPager(context);
        // The height equals the screen width, which makes the pager square; slide images are
        // requested at that same size.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, width));
        indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        indicator.setBackgroundColor(0x66000000);
        int padding = MallUtil.dp2px(context, 6);
        indicator.setPadding(padding, 0, padding, 0);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        // The margins are twice the 6dp padding, which keeps the counter away from the pager's
        // bottom and right edges.
        params.setMargins(0, 0, padding * 2, padding * 2);
        addView(indicator, params);
    }

    public void loadView(ArrayList<String> slides, String videoSrc, String videoCover) {
        pages.clear();
        // TextUtils.isEmpty treats null and an empty string alike, so either one means there is no
        // video page.
        if (!TextUtils.isEmpty(videoSrc)) {
            JzvdStd player = new JzvdStd(getContext());
            player.setUp(videoSrc, "");
            GlideApp.with(getContext()).load(videoCover).into(player.thumbImageView);
            pages.add(player);
        }
        int width = MallUtil.screenWidth(getContext());
        for (String slide : slides) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GlideApp.with(getContext()).load(MallUtil.qnUrl(slide, width, width))
                    .placeholder(R.drawable.placehold_main).into(imageView);
            pages.add(imageView);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page view is created once in loadView and reused here. destroyItem must
                // therefore detach it from the container before the pager can add it again.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText((position + 1) + "/" + pages.size());
            }
        });
        // Example: a video plus three slides gives four pages and shows 1/4 here, and selecting
        // position 2 shows 3/4. With no video and no slides the counter is empty.
        indicator.setText(pages.isEmpty() ? "" : "1/" + pages.size());
    }
}
