/*
 * Shows the current user's profile, read once from the UserInfo singleton, on a screen with a top
 * bar that closes it on back. It shows a circle-cropped avatar requested at 120×120 through qnUrl,
 * the nickname, the gender and the phone number. Changes made elsewhere appear only when the
 * screen is created again.
 */
package com.quadalio.mall.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.Topbar;
import com.quadalio.mall.Utils.UserInfo;

/**
 * 个人信息：头像、昵称、性别、手机号
 */
public class UserInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        Topbar topbar = findViewById(R.id.topbar);
        topbar.setTitle("个人信息");
        topbar.finishOnBack(this);
        // Gender 1 shows 男 and 2 shows 女; any other value shows 未设置.
        UserInfo user = UserInfo.instance();
        GlideApp.with(this).load(MallUtil.qnUrl(user.getPortrait(), 120, 120))
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .placeholder(R.drawable.icon_myself)
                .into((ImageView) findViewById(R.id.user_info_portrait));
        ((TextView) findViewById(R.id.user_info_nick)).setText(user.getNickName());
        ((TextView) findViewById(R.id.user_info_gender)).setText(user.getGender() == 1 ? "男" : user.getGender() == 2 ? "女" : "未设置");
        ((TextView) findViewById(R.id.user_info_phone)).setText(user.getPhoneNo());
    }
}
