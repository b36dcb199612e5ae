/*
 * Shows one product with a rotatable image, a horizontal strip of color swatches, price,
 * production duration and description, all taken from the MainFragment.MainSpinImage bean given to
 * the constructor. initView builds everything from that bean, so the bean must be set before it
 * runs. Tapping a swatch moves the check mark, tracked by currentSelect, and reloads the spin
 * image with that color's cover. The back, shop and buy buttons and the top bar's left click are
 * forwarded to the listener set with setOnSpinViewListener; until one is set, they do nothing.
 */
package com.quadalio.mall.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.SpinImageView;
import com.quadalio.mall.Utils.Topbar;

public class SpinProductView extends RelativeLayout {
    private SpinImageView spinImageView;
    private RecyclerView recyclerView;
    private MainFragment.MainSpinImage spinListBean;

    /**
     * Callbacks for the host: back passes nothing, shop passes the bean's store id, and buy passes
     * the bean's id.
     */
    public interface OnSpinViewListener {
        void onBackClick();
        void onShopClick(String storeId);
        void onProductClick(int sid);
    }

    public SpinProductView(Context context, MainFragment.MainSpinImage bean) {
        super(context);
        spinListBean = bean;
        initView();
    }

    public SpinProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private Topbar topbar;
    private OnSpinViewListener listener;
    /**
     * The layout is inflated into this view first, because every findViewById below depends on it.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.spin_product_view,this,true);
        topbar = (Topbar)findViewById(R.id.spin_product_top);
        topbar.setTitle(spinListBean.getName());
        topbar.setOnTopbarClick(new Topbar.topbarClickListener() {
            @Override
            public void leftClick() {
                if (listener != null) {
                    listener.onBackClick();
                }
            }

            @Override
            public void rightClick() {

            }
        });

        // square spin image, 80% of the screen width
        int width = getResources().getDisplayMetrics().widthPixels;
        spinImageView = (SpinImageView)findViewById(R.id.spin_product_spinview);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spinImageView.getLayoutParams();
        // A 1080-pixel-wide screen gives 864 here, and the next line copies it so the image is 864
        // by 864. The cast requires the spin view's parent in the layout to be a LinearLayout.
        params.width = (int)(width * 0.8);
        params.height = params.width;
        spinImageView.setLayoutParams(params);
        spinImageView.setSpinImageUrl(spinListBean.getCover(),8);

        recyclerView = (RecyclerView)findViewById(R.id.spin_product_recycle);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new SpinColorDecoration());
        recyclerView.setAdapter(new SpinColorAdapter());
        // The first swatch starts checked, while the spin image starts from the bean's own cover
        // rather than that swatch's cover.
        currentSelect = 0;

        ((TextView)findViewById(R.id.spin_product_price)).setText(String.format("¥%s", MallUtil.doubleToString(spinListBean.getPrice())));
        ((TextView)findViewById(R.id.spin_product_duration)).setText(String.format("生成周期:%s天",spinListBean.getDuration()));
        ((TextView)findViewById(R.id.spin_product_describe)).setText(spinListBean.getDescribe());

        Button btn = (Button)findViewById(R.id.spin_product_backBtn);
        btn.setOnClickListener(btnListener);
        btn = (Button)findViewById(R.id.spin_product_shopBtn);
        btn.setOnClickListener(btnListener);
        btn = (Button)findViewById(R.id.spin_product_buyBtn);
        btn.setOnClickListener(btnListener);
    }

    /**
     * One listener serves all three buttons and tells them apart by view id. Each branch checks
     * listener for null, so clicks before registration are dropped.
     */
    OnClickListener btnListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.spin_product_backBtn:
                if (listener != null) {
                    listener.onBackClick();
                }
                break;
                case R.id.spin_product_shopBtn:
                    if (listener != null) {
                        listener.onShopClick(spinListBean.getStoreId());
                    }
                    break;
                case R.id.spin_product_buyBtn:
                    if (listener != null) {
                        listener.onProductClick(spinListBean.getId());
                    }
                    break;
            }
        }
    };

    public class SpinColorAdapter extends RecyclerView.Adapter<SpinColorItemHolder> {

        @Override
        public SpinColorItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.spin_image_color_item,parent,false);
            SpinColorItemHolder holder = new SpinColorItemHolder(view);
            holder.imageView = (ImageView)view.findViewById(R.id.spin_color_item_image);
            holder.checkView = (ImageView)view.findViewById(R.id.spin_Color_item_check);
            return holder;
        }

        @Override
        public void onBindViewHolder(final SpinColorItemHolder holder, final int position) {
            // Color.parseColor throws IllegalArgumentException if the color string is not in a
            // form it accepts, such as #RRGGBB.
            final MainFragment.MainSpinImage.SpinImageColor colorListBean = spinListBean.getColorArrayList().get(position);
            holder.imageView.setBackgroundColor(Color.parseColor(colorListBean.getColor()));
            // Both branches are needed because holders are reused: without them, a recycled holder
            // could keep the check mark of the item it showed before.
            if (position == currentSelect) {
                holder.checkView.setVisibility(VISIBLE);
            } else {
                holder.checkView.setVisibility(GONE);
            }
            holder.imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickItemAction(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return spinListBean.getColorArrayList().size();
        }
    }

    private int currentSelect;
    /**
     * Tapping the swatch that is already checked does nothing. Otherwise the check moves from the
     * old position to the new one on any holders that are on screen. An off-screen position
     * returns null here and gets the right state when it is bound later, because onBindViewHolder
     * compares against currentSelect.
     */
    private void clickItemAction(int position) {
        if (position == currentSelect) {
            return;
        }
        SpinColorItemHolder holder = (SpinColorItemHolder)recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.checkView.setVisibility(VISIBLE);
        }
        holder = (SpinColorItemHolder)recyclerView.findViewHolderForAdapterPosition(currentSelect);
        if (holder != null) {
            holder.checkView.setVisibility(GONE);
        }
        currentSelect = position;
        MainFragment.MainSpinImage.SpinImageColor colorListBean = spinListBean.getColorArrayList().get(position);
        // Loads the chosen color's cover with the same second argument that initView uses.
        spinImageView.setSpinImageUrl(colorListBean.getCover(),8);
    }

    public class SpinColorDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Leaves a 1-pixel gap above, to the right of and below each swatch and none on the
            // left, so neighbouring swatches sit 1 pixel apart.
            outRect.set(0,1,1,1);
        }
    }

    /**
     * Its two image fields are filled by onCreateViewHolder, not by this constructor.
     */
    public class SpinColorItemHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ImageView checkView;

        public SpinColorItemHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnSpinViewListener(OnSpinViewListener listener) {
        this.listener = listener;
    }

}
