/*
 * Builds a bottom share sheet in code and sends either a mini-program card to a chat or an image
 * to the timeline through the WeChat SDK. The constructor picks the member layout (title and
 * description text) when the user's shop id is above zero, otherwise a plain layout, and showShare
 * stores the item data and shows the sheet. A tap on a share button goes through shareActionClick:
 * members first register the item by POST and addResponse continues the flow, while others start
 * sharing directly. Friend shares download thumbUrl on a worker thread and send from the main
 * looper; timeline shares either share a bare QR image or render a poster, load the QR into it and
 * capture it as a bitmap. The asynchronous steps read the fields set by showShare and setShareId,
 * so both must run before a tap, and dismissShare nulls the dialog, so an instance shows once.
 */
package com.quadalio.mall.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.quadalio.mall.AppUrl;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.login.TFLoginActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShareDialog {
    private Context context;

    /**
     * Share type codes held in shareType; the same number is sent as CODE_TYPE in the QR request,
     * and it picks the id key in fetchQRCode and the page in miniPath.
     */
    public static final int BrandStoreShare = 3;
    public static final int MemberProdShare = 4; //会员商品
    public static final int MemberStoreShare = 5;
    public static final int FundingShare = 6;  //众筹
    public static final int AssembleShare = 7;  //拼团
    public static final int ProductNormal = 8; //普通商品
    private Dialog dialog;

    private LinearLayout shareView;
    private ScrollView scrollView;
    private TextView titleView;
    private TextView contentView;
    private ImageView checkView;

    private boolean isCheck;
    /**
     * Set by shareActionClick so that addResponse, which runs only after the network reply, knows
     * whether the timeline button (true) or the friend button (false) was tapped.
     */
    private boolean isCycle;
    private String title;
    private String pathId; //分享商品和分享小店二维码扫描跳转用
    /**
     * Starts as the item image URL loaded into the poster and used as the mini-program thumbnail;
     * qrCodeResponse overwrites it with the returned QR code URL.
     */
    private String thumbUrl; //分享图标下载地址
    private double price = 0.0;
    private String describe; // 简介
    private int shareId;   //拼团和众筹用到

    private int shareType;  //  4分享会员商品  5分享会员店铺  3 店铺分享  商品分享 8

    /**
     * Read by shareCycle and beginMiniShare; when it is empty, beginMiniShare uses a fixed
     * fallback page URL instead.
     */
    private String weburl; //分享跳转链接H5

    /**
     * Poster view inflated by loadDrawView; qrCodeResponse checks it for null to choose between
     * sharing the raw QR image and filling the poster and capturing it.
     */
    private View drawView;

    public ShareDialog(Context context) {
        this.context = context;

        // A shop id above zero marks a member; only the member layout creates titleView and
        // contentView, which showShare later fills through updateShareContent.
        if(UserInfo.instance().getShopId()>0){
            initMemberShare();
        }else {
            initNormalShareView();
        }
        // Set after either builder runs because both of them assign shareView, so the rounded
        // white background applies to whichever layout was built.
        shareView.setBackground(context.getResources().getDrawable(R.drawable.corner_bg_white));
        dialog = new Dialog(context, R.style.BottomDialog);
        dialog.setContentView(shareView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        shareView.measure(0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        // The window spans the full screen width so the bottom-gravity sheet reaches both edges;
        // its height is not set here.
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        lp.alpha = 1.0f;
        window.setAttributes(lp);
    }

    /**
     * The null check makes repeated calls harmless, and several error paths plus shareCycle all
     * call this. Once the field is null, showShare would have no dialog to show, so another
     * showing needs a new ShareDialog.
     */
    public void dismissShare(){
        if (dialog !=null){
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Stores the share data that the later asynchronous steps read, then shows the sheet. For
     * members the header text depends on shareType first and on isProduct only for other types;
     * for non-members the text views do not exist, so that branch is skipped.
     */
    public void showShare(String title,@NonNull String pathId,int shareType,String thumbURL,double price,boolean isProduct){

        this.title = title;
        this.pathId = pathId;
        this.thumbUrl = thumbURL;
        this.shareType = shareType;
        this.price = price;


        if(UserInfo.instance().getShopId()>0){
            if (shareType == AssembleShare){
                updateShareContent("邀请参团","");
            }else if (shareType == FundingShare){
                updateShareContent("邀请参加众筹","");
            } else {
                if(isProduct){
                    updateShareContent("分享商品","您可以通过分享商品到好友或者朋友圈，当有用户通过您分享的链接或者二维码来购买商品时，您可以获取更多收益");
                }else {
                    updateShareContent("分享店铺","您可以通过分享店铺到好友或者朋友圈，当有用户通过您分享的链接或者二维码来购买商品时，您可以获取更多收益");
                }
            }
        }
        dialog.show();

        // Insets the member sheet by 10dp at left, right and bottom while leaving the top flush,
        // so it sits as a card above the screen edge.
        if(UserInfo.instance().getShopId()>0){
            int margin  = MallUtil.dp2px(context,10);
            Window window = dialog.getWindow();
            window.getDecorView().setPadding(margin,0,margin,margin);
        }
    }

    /**
     * Holds the activity id for AssembleShare or the funding id for FundingShare; fetchQRCode and
     * miniPath read it, so it must be set before a share button is tapped, and it stays 0
     * otherwise.
     */
    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    /**
     * Builds the non-member sheet from top to bottom in insertion order: a fixed header, the row
     * of two share buttons and a cancel row that closes the dialog.
     */
    private void initNormalShareView(){
        shareView = new LinearLayout(context);
        shareView.setBackgroundColor(Color.WHITE);
        shareView.setOrientation(LinearLayout.VERTICAL);
        int padding = MallUtil.dp2px(context,10);
        shareView.setPadding(0,padding,0,0);
        ViewGroup.LayoutParams linearLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
        shareView.setLayoutParams(linearLayout);
        int height = MallUtil.dp2px(context,30);
        TextView view = new TextView(context);
        view.setBackgroundColor(Color.WHITE);
        view.setTextSize(15);
        view.setTextColor(context.getResources().getColor(R.color.textNormal));
        view.setGravity(Gravity.CENTER);
        view.setText("分享");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
        view.setLayoutParams(params);
        shareView.addView(view);

        int btnHeight = MallUtil.dp2px(context,50);
        addShareWrap(btnHeight);
        TextView textView = new TextView(context);
        textView.setBackground(context.getResources().getDrawable(R.drawable.view_top_line));
        textView.setTextSize(15);
        textView.setTextColor(context.getResources().getColor(R.color.textNormal));
        textView.setGravity(Gravity.CENTER);
        textView.setText(context.getResources().getString(R.string.normal_cancel));
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,btnHeight);
        shareView.addView(textView,btnParams);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });
    }

    /**
     * 初始化会员的分享view
     */
    private void initMemberShare(){
        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);

        shareView = new LinearLayout(context);
        shareView.setBackgroundColor(Color.WHITE);
        shareView.setOrientation(LinearLayout.VERTICAL);
        int padding = MallUtil.dp2px(context,10);
        shareView.setPadding(0,padding/2,0,padding/2);
        ViewGroup.LayoutParams linearLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(linearLayout);

        // Title and content start empty; showShare fills them through updateShareContent with text
        // chosen by share type.
        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setTextColor(context.getResources().getColor(R.color.banner_red));
        titleView.setGravity(Gravity.CENTER);
        int height = MallUtil.dp2px(context,30);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
        shareView.addView(titleView,params);

        contentView = new TextView(context);
        contentView.setTextColor(context.getResources().getColor(R.color.colorLightGray));
        contentView.setTextSize(14);
        contentView.setGravity(Gravity.CENTER_VERTICAL);
        contentView.setPadding(padding,0,padding,0);
        LinearLayout.LayoutParams tv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        shareView.addView(contentView,tv);

        int btnHeight = MallUtil.dp2px(context,50);
        addShareWrap(btnHeight);
        TextView textView = new TextView(context);
        textView.setBackground(context.getResources().getDrawable(R.drawable.view_top_line));
        textView.setTextSize(15);
        textView.setTextColor(context.getResources().getColor(R.color.textNormal));
        textView.setGravity(Gravity.CENTER);
        textView.setText(context.getResources().getString(R.string.normal_cancel));
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,btnHeight);
        shareView.addView(textView,btnParams);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });

    }

    /**
     * Only usable after initMemberShare has created both text views; on the non-member path they
     * stay null, which is why showShare calls this only for members.
     */
    private void updateShareContent(String title,String content){
        titleView.setText(title);
        contentView.setText(content);
    }

    /**
     * Adds a top-lined horizontal row holding the two buttons: tag 1 is the friend share and tag 2
     * the timeline share, which the click handler in addShareBtn turns into
     * shareActionClick(false) or shareActionClick(true).
     */
    private void addShareWrap(int btnH){
        LinearLayout shareWrap = new LinearLayout(context);
        shareWrap.setBackground(context.getResources().getDrawable(R.drawable.view_top_line));
        shareWrap.setOrientation(LinearLayout.HORIZONTAL);
        int p = MallUtil.dp2px(context,10);
        shareWrap.setPadding(0,p,0,p);
        LinearLayout.LayoutParams opt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        opt.setMargins(0,p,0,0);
        shareView.addView(shareWrap,opt);

        addShareBtn(shareWrap,btnH,R.drawable.icon_link,R.string.friend_share,1);
        addShareBtn(shareWrap,btnH,R.drawable.icon_qr_code,R.string.cycle_share,2);
    }

    private void addShareBtn(LinearLayout parent,int wrapH,int iconId,int titleId,int tag){
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.setTag(tag);
        // Zero width with weight 1 splits the row evenly, so the two buttons each take half of it.
        LinearLayout.LayoutParams opts = new LinearLayout.LayoutParams(0,wrapH);
        opts.weight = 1;
        parent.addView(relativeLayout,opts);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read back from the clicked view; only 2 counts as the timeline, so
                // any other tag value is treated as a friend share.
                int tag = (int)v.getTag();
                shareActionClick(tag==2);//2为朋友圈分享，1为好友分享
            }
        });


        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is a square three fifths of the row height, with integer division first: for a
        // 150px row, 150/5 = 30 and 30*3 = 90px.
        int width = wrapH/5*3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,width);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(imageView,params);
        GlideApp.with(context).load(context.getResources().getDrawable(iconId)).into(imageView);

        TextView textView = new TextView(context);
        textView.setTextSize(13);
        textView.setTextColor(context.getResources().getColor(R.color.textNormal));
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams tv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(textView,tv);
        textView.setText(context.getResources().getString(titleId));
    }

    private void addCheckView(){
        LinearLayout wrap = new LinearLayout(context);
        wrap.setBackgroundColor(Color.WHITE);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER);
        int h = MallUtil.dp2px(context,40);
        LinearLayout.LayoutParams opt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,h);
        shareView.addView(wrap,opt);
        wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAction();
            }
        });

        checkView = new ImageView(context);
        checkView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        checkView.setBackgroundColor(Color.WHITE);
        checkView.setImageDrawable(context.getResources().getDrawable(R.drawable.select));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(h/2,h/2);
        wrap.addView(checkView,params);

        TextView textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.textNormal));
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        textView.setText("分享此商品后添加到店铺精选");
        int margin = MallUtil.dp2px(context,10);
        LinearLayout.LayoutParams opts = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        opts.setMarginStart(margin);
        wrap.addView(textView,opts);

    }

    private void checkAction(){
        isCheck = !isCheck;
        if (isCheck){
            checkView.setImageDrawable(context.getResources().getDrawable(R.drawable.select));
        }else {
            checkView.setImageDrawable(context.getResources().getDrawable(R.drawable.unselect));
        }
    }

    private void cancelAction(){
        dismissShare();
    }

    /**
     * isSpan true means the timeline button. Logged-out users are sent to the login screen and the
     * sheet closes. Members always go through addMemberShare first, which registers the item in
     * their shop and then continues by isCycle; non-members go straight to the poster or the
     * mini-program flow.
     */
    private void shareActionClick(boolean isSpan){
        if(!UserInfo.instance().isLogin()){
            Intent intent = new Intent(context,TFLoginActivity.class);
            context.startActivity(intent);
            dismissShare();
            return;
        }
        isCycle = isSpan;

        if (isSpan){
            if (UserInfo.instance().getShopId()>0){
                //如果是会员将会员的id传入参数里面
                addMemberShare();
            }else {
                loadDrawView();
            }
        }else {
            if (UserInfo.instance().getShopId()>0){
                //如果是会员将会员的id传入参数里面
                addMemberShare();
            }else {
                miniProgramShare();
            }
            // The friend path closes the sheet at once; the timeline path leaves it open because
            // the poster is added into shareView, and shareCycle closes it after capture.
            dismissShare();
        }
    }

    /**
     * Shows the loading dialog, then posts the member shop id and pathId as PRODUCT_CLS_ID. Both
     * outcomes go to addResponse, which cancels the dialog or hands that job to qrCodeResponse; if
     * building the request throws, the exception is only printed.
     */
    private void addMemberShare(){
        LoadingDialog.make(context).show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MEMBER_SELLER_ID",UserInfo.instance().getShopId());
            jsonObject.put("PRODUCT_CLS_ID",pathId);

            HttpClient.getInstance(context).requestAsynPost("MembershopProdAdd", jsonObject, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    addResponse(result,"");
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    addResponse("",errorMsg);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void addResponse(String result,String errorMsg){
        // A non-empty errorMsg means the request failed, so it wins over result; the loading
        // dialog is cancelled, the message is shown and the sheet closes.
        if (!TextUtils.isEmpty(errorMsg)){
            LoadingDialog.cancel();
            Toast.makeText(context,errorMsg,Toast.LENGTH_SHORT).show();
            dismissShare();
            return;
        }
        try {
            // An empty or non-JSON result throws here and reaches the catch below, which shows the
            // net_error text and closes the sheet.
            JSONObject json = new JSONObject(result);
            // Success needs CODE equal to 200; a missing CODE reads as 0 and counts as failure,
            // and an empty ERROR falls back to the net_error text.
            int code = json.optInt("CODE",0);
            if (code!=200){
                LoadingDialog.cancel();
                String err = json.optString("ERROR");
                if (TextUtils.isEmpty(err)){
                    err = context.getResources().getString(R.string.net_error);
                }
                Toast.makeText(context,err,Toast.LENGTH_SHORT).show();
                dismissShare();
                return;
            }

            // For the timeline, a member store skips the poster and asks for its QR code directly,
            // while other types build the poster first; the loading dialog stays up in both cases
            // until qrCodeResponse cancels it.
            if (isCycle){
                if (shareType == MemberStoreShare){
                    fetchQRCode(false);               //传false 不需要加载框
                }else {
                    loadDrawView();
                }
            }else {
                // The friend path no longer needs the loading dialog, so it is cancelled before
                // the thumbnail download starts.
                LoadingDialog.cancel();
                miniProgramShare();
            }
        }catch (Exception e){
            e.printStackTrace();
            LoadingDialog.cancel();
            Toast.makeText(context,context.getResources().getString(R.string.net_error),Toast.LENGTH_SHORT).show();
            dismissShare();
        }
    }

    /**
     * Inflates the poster layout into the sheet and loads thumbUrl with Glide. Sizing the image,
     * filling the texts and starting fetchQRCode all happen in onResourceReady, so the QR request
     * begins only after the item image has loaded; no failure callback is overridden.
     */
    private void loadDrawView(){

        drawView = View.inflate(context,R.layout.owner_share_layout,null);
        shareView.addView(drawView);
        Target<Drawable> sizeTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                ImageView imageView = drawView.findViewById(R.id.owner_share_image);
                ViewGroup.LayoutParams params1 =  imageView.getLayoutParams();
                // The cast requires the owner_share_image view to sit directly inside a
                // LinearLayout in owner_share_layout.
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)params1;
                int width = MallUtil.screenWidth(context);
                // The image side is the screen width minus 100dp: if 100dp converts to 300px on a
                // 1080px wide screen, the image is 780px square.
                params2.width = width - MallUtil.dp2px(context,100);
                params2.height = width - MallUtil.dp2px(context,100);
                imageView.setLayoutParams(params2);
                imageView.setImageDrawable(resource);
                fetchQRCode(false);    //传false 不需要加载框
                TextView title = (TextView)drawView.findViewById(R.id.owner_share_title);
                // The poster heading uses the user's nickname with a phrase chosen by share type;
                // every type other than funding and assemble gets the shop wording.
                if (shareType == FundingShare){
                    title.setText(UserInfo.instance().getNickName()+"邀请你参加众筹");
                }else if (shareType == AssembleShare) {
                    title.setText(UserInfo.instance().getNickName() + "邀请你参加拼团");
                }else {
                    title.setText(UserInfo.instance().getNickName()+"的小店");
                }

                TextView productName = drawView.findViewById(R.id.owner_share_product_name);
                productName.setText(ShareDialog.this.title);
                TextView productPrice = drawView.findViewById(R.id.owner_share_product_price);
                productPrice.setText("¥"+MallUtil.doubleToString(price));
            }
        };

        GlideApp.with(context).load(thumbUrl).into(sizeTarget);

    }

    /**
     * 获取分享二维码，shareType 5表示店铺
     * @param showLoading 是否显示加载框
     */
    private void fetchQRCode(boolean showLoading){
        try {
            JSONObject object = new JSONObject();
            object.put("USER_ID",UserInfo.instance().getUserId());
            object.put("CODE_TYPE",shareType);
            // Exactly one id key is sent, chosen by shareType: the store id for MemberStoreShare,
            // shareId for assemble and funding, and the product id for all other types; members
            // also add their shop id.
            if(shareType == MemberStoreShare){
                object.put("BRAND_SHOP_ID",pathId);
            }else if (shareType == AssembleShare){
                object.put("ASSEMBLE_ACTIVITY_ID",shareId); //拼团
            }else if (shareType == FundingShare){
                object.put("FUNDING_ID",shareId); //众筹
            }else {
                object.put("PROD_CLS_ID",pathId);
            }
            if (UserInfo.instance().getShopId()>0){
                object.put("MEMBER_SELLER_ID",UserInfo.instance().getShopId());
            }

            // Both calls in this class pass false, because either the loading dialog from
            // addMemberShare is still showing or the flow started without one.
            if (showLoading){
                LoadingDialog.make(context).show();
            }
            HttpClient.getInstance(context).requestAsyn("XappQrFilter", 1,object,new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    qrCodeResponse(result,"");
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    qrCodeResponse("",errorMsg);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void qrCodeResponse(String result,String errorMsg){
        // Cancelled first so the loading dialog closes whatever the outcome; the error and CODE
        // checks then follow the same rules as addResponse.
        LoadingDialog.cancel();
        if(!TextUtils.isEmpty(errorMsg)){
            Toast.makeText(context,errorMsg,Toast.LENGTH_SHORT).show();
            dismissShare();
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("CODE", 0);
            if (code != 200) {
                String err = json.optString("ERROR");
                if (TextUtils.isEmpty(err)) {
                    err = context.getResources().getString(R.string.net_error);
                }
                Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
                dismissShare();
                return;
            }

            // If DATA is missing, data is null and the next call throws into the outer catch,
            // which only prints the exception and leaves the sheet open.
            JSONObject data = json.optJSONObject("DATA");
            String codeUrl = data.optString("SHARE_CODE_URL");
            thumbUrl = codeUrl;
            // drawView is null only on the member-store timeline path, which shares the QR image
            // by itself; on every other path it is placed into the poster before capture.
            if (drawView == null) {
                // The download runs on a new thread because HttpURLConnection may not run on the
                // main thread, and the bitmap is posted back to the main looper because shareCycle
                // closes the dialog. An undecodable stream gives a null bitmap, which shareCycle
                // treats as nothing to share.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(thumbUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setConnectTimeout(5000);
                            connection.setDoInput(true);
                            InputStream inputStream = connection.getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    shareCycle(bitmap);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                GlideApp.with(context).load(codeUrl).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        ImageView imageView = drawView.findViewById(R.id.owner_share_qr_code);
                        imageView.setImageDrawable(resource);
                        View v = drawView;
                        // The drawing cache snapshots the poster as it is laid out in the open
                        // sheet; if the cache is null, createBitmap throws and the catch closes
                        // the sheet without sharing.
                        v.setDrawingCacheEnabled(true);
                        v.buildDrawingCache();
                        try {
                            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
                            shareCycle(bitmap);
                        } catch (Exception e) {
                            dismissShare();
                            e.printStackTrace();
                        }
                    }
                });

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 往朋友圈分享
     * @param bitmap
     */
    private void shareCycle(Bitmap bitmap){
        // Closing first means every outcome ends with the sheet dismissed, including a null bitmap
        // that returns without sending anything.
        dismissShare();
        if (bitmap == null){
            return;
        }
        // The target size equals the source size, so the scaled bitmap has the same dimensions as
        // the capture.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight(),true);
        WXImageObject imageObject = new WXImageObject(thumbBmp);
        imageObject.imagePath = weburl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // The timeline scene posts the image publicly, whereas beginMiniShare uses the session
        // scene for a single chat; the API is created and registered on every call.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID",true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        api.sendReq(req);
    }


    /**
     * 小程序分享
     */
    private void miniProgramShare(){
        // Downloads thumbUrl with a 5 second connect timeout on a worker thread and hands the
        // bitmap to beginMiniShare on the main looper. Any exception, including a null or
        // malformed URL, is only printed, so the share then ends without a message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(thumbUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setDoInput(true);
                    InputStream inputStream = connection.getInputStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            beginMiniShare(bitmap);
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Compresses the thumbnail to JPEG at quality 90 for thumbData and builds a mini-program
     * object whose page comes from miniPath. The title falls back to app_name when empty, and a
     * description is set only when describe is non-empty.
     */
    private void beginMiniShare(Bitmap bitmap){
        if (bitmap ==null){
            Log.i("beginMiniShare: ","");
            return;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,90,outputStream);
        byte[] array = outputStream.toByteArray();
        IWXAPI api = WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID",true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
        // Uses a fixed fallback page when weburl is empty; otherwise the caller's link is used as
        // is.
        if(TextUtils.isEmpty(weburl)){
            miniProgramObject.webpageUrl =  "http://www.shop.example/wechatoauth/au.ashx?t=3&wid=YOUR_WECHAT_ACCOUNT_ID&redirect=http://www.shop.example?1=1";
        }else {
            miniProgramObject.webpageUrl = weburl;
        }

        miniProgramObject.miniprogramType = AppUrl.shareType();
        miniProgramObject.userName = "YOUR_MINI_PROGRAM_ID"; //小程序原始id
        miniProgramObject.path = miniPath();
        WXMediaMessage msg = new WXMediaMessage(miniProgramObject);
        if (TextUtils.isEmpty(title)){
            msg.title = context.getResources().getString(R.string.app_name);
        }else {
            msg.title = title;
        }
        if (!TextUtils.isEmpty(describe)){
            msg.description = describe;
        }
        msg.thumbData = array;
        Log.e("shareMsg==","msg.title="+msg.title+" msg.desc="+msg.description+" msg.thum"+msg.thumbData);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        Log.e("shareMsg==2","123");
        api.sendReq(req);
    }


    /**
     * Maps shareType to a mini program page. For example, shareType 4 with user id 12 and pathId
     * "A7" gives "/pages/product/product?shareUser=12&pid=A7". BrandStoreShare and ProductNormal
     * fall through to the plain product page. Values are joined without URL encoding, so an id
     * containing & or = changes the query.
     */
    private String miniPath(){
        String path = "";
        if (shareType == MemberStoreShare){
            if (UserInfo.instance().getShopId() > 0){
                path = "/pages/memberShopView/memberShopView?shareUser="+UserInfo.instance().getUserId()+"&shopid="+pathId;
            }else {
                path = "/pages/shop/shop?storeid="+pathId;
            }
        }else if (shareType == MemberProdShare){
            path = "/pages/product/product?shareUser="+UserInfo.instance().getUserId()+"&pid="+pathId;
        }else if (shareType == AssembleShare){
            // Assemble shares identify the activity by shareId with type fixed at 2; pathId is not
            // used for this type.
            path = "/pages/assembleActivity/assembleActivity?activityid="+shareId+"&type="+2;
        }else if (shareType==FundingShare){
            path = "/pages/fundingProduct/fundingProduct?pid="+pathId+"&shareUser="+UserInfo.instance().getUserId();
        }else {
            path = "/pages/product/product?pid="+pathId;
        }
        return path;
    }

    /**
     * Appends the current time in milliseconds to the type so that each request gets a distinct
     * transaction string, e.g. "img" at 12345 ms gives "img12345"; a null type yields the number
     * alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
