/*
 * Shows the logged-in user's note profile: an avatar and counters in a header, plus three tabs of
 * NoteShowFragment pages in a ViewPager that is linked to a TabLayout. doBusiness builds the pager
 * first, then loads the avatar, then starts two async requests. "SocialProfileFilter" fills the
 * follow, fan and like counters and the description. "FavoriteCount" stores a PersonNoteCountBean.
 * showTag combines that bean with currentPosition to drive the count strip above the pager. It
 * runs both when a page is selected and when the count response arrives, so whichever happens last
 * decides what the strip shows.
 */
package com.quadalio.mall.main;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.ToastUtils;
import com.quadalio.mall.Utils.Topbar;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.base.BaseActivity;
import com.quadalio.mall.base.BaseFragment;
import com.quadalio.mall.login.bean.PersonNoteBean;
import com.quadalio.mall.module.photoChoose.bean.PersonNoteCountBean;
import com.quadalio.mall.user.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotePersonalActivity extends BaseActivity {
    @BindView(R.id.topbar)
    Topbar topbar;
    @BindView(R.id.iv_icon)
    ImageView ivIcon;
    @BindView(R.id.tv_gz)
    TextView tvGz;
    @BindView(R.id.ll_gz)
    LinearLayout llGz;
    @BindView(R.id.tv_fs)
    TextView tvFs;
    @BindView(R.id.ll_fs)
    LinearLayout llFs;
    @BindView(R.id.tv_hz)
    TextView tvHz;
    @BindView(R.id.ll_hz)
    LinearLayout llHz;
    @BindView(R.id.tv_person_info)
    TextView tvPersonInfo;
    @BindView(R.id.rl_setting)
    RelativeLayout rlSetting;
    @BindView(R.id.iv_sex)
    ImageView ivSex;
    @BindView(R.id.tv_location)
    TextView tvLocation;
    @BindView(R.id.tv_info)
    TextView tvInfo;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.viewPager)
    ViewPager viewPager;

    /**
     * Adapter that holds the three fragments from initFragments, in the same order as the titles
     * passed with them.
     */
    NoteFragmentsAdapter mFragmentPagerAdapter;
    private List<BaseFragment> mFragment;

    /**
     * These strip views are not bound by annotation; initView looks them up, and showTag uses them
     * without null checks, so they must exist before a page is selected or a count response
     * arrives.
     */
    private LinearLayout llTopTag;
    private TextView tvTag1;
    private TextView tvTag2;
    /**
     * Stays null until a FavoriteCount response carries a non-null DATA; while it is null, showTag
     * hides the whole strip.
     */
    PersonNoteCountBean personNoteCountBean;

    /**
     * Starts at 0, so the first tab opens first; onPageSelected updates it, and the count callback
     * reads it to label the page that is visible at that moment.
     */
    private int currentPosition;

    /**
     * Takes no extras, because the page always reads its user from the UserInfo singleton rather
     * than from the Intent.
     */
    public static void start(Context activity) {
        activity.startActivity(new Intent(activity, NotePersonalActivity.class));
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_note_mine;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        topbar.setTitle(UserInfo.instance().getNickName());
        // Only the left button has an action: it closes the screen. The right button is wired to
        // an empty handler.
        topbar.setOnTopbarClick(new Topbar.topbarClickListener() {
            @Override
            public void rightClick() {
            }

            @Override
            public void leftClick() {
                finish();
            }
        });
        llTopTag = (LinearLayout) findViewById(R.id.ll_view_top_tab);
        tvTag1 = (TextView) findViewById(R.id.tv_tag1);
        tvTag2 = (TextView) findViewById(R.id.tv_tag2);

    }

    /**
     * The pager is set up before the requests start, so the adapter and currentPosition are
     * already in place when either async callback runs.
     */
    @Override
    public void doBusiness(Context mContext) {
        //初始化Adapter
        initFragmentAdapter();

        //初始化头部
        setUserInfo();
        getPersonalData();
        getPersonalCount();
    }

    private void setUserInfo() {
        //初始化头像
        String mUrl = MallUtil.qnUrl(UserInfo.instance().getPortrait(), 76, 76);
        GlideApp.with(this)
                .load(mUrl)
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .placeholder(getResources().getDrawable(R.drawable.icon_myself))
                .into(ivIcon);
        UserInfo.instance().getGender();
    }

    /**
     * One handler serves all eight annotated ids and branches on the clicked view's id.
     */
    @OnClick({R.id.iv_icon, R.id.ll_gz, R.id.ll_fs, R.id.ll_hz, R.id.tv_person_info, R.id.rl_setting, R.id.tv_location, R.id.tv_info})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_icon:
                ToastUtils.showToast(getApplicationContext(), "icon");
                break;
            case R.id.tv_person_info:
                startActivity(new Intent(getApplicationContext(), UserInfoActivity.class));
                // The transition is overridden right after startActivity, so the new screen slides
                // in from the right and this one slides out to the left.
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                break;
        }
    }

    /**
     * Every fragment gets a JSON string with USER_ID. The first uses type 0 with no FOR_LIKE, the
     * second uses type 1 with FOR_LIKE 0, and the third uses type 1 with FOR_LIKE 1. The list
     * order sets the page index, so it must match the titles array.
     */
    public List<BaseFragment> initFragments() {
        mFragment = new ArrayList<>();
        JSONObject myNoteJsonObject = new JSONObject();
        JSONObject otherLookJsonObject = new JSONObject();
        JSONObject myLookJsonObject = new JSONObject();
        // If a put throws, the stack trace is printed and the fragments still receive whatever
        // keys were added before the failure.
        try {
            myNoteJsonObject.put("USER_ID", UserInfo.instance().getUserId());
            otherLookJsonObject.put("USER_ID", UserInfo.instance().getUserId());
            otherLookJsonObject.put("FOR_LIKE", 0);
            myLookJsonObject.put("USER_ID", UserInfo.instance().getUserId());
            myLookJsonObject.put("FOR_LIKE", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parameters are passed as strings because they go through Bundle arguments;
        // NoteShowFragment parses them back into a JSONObject.
        mFragment.add(NoteShowFragment.getInstance(0, myNoteJsonObject.toString()));
        mFragment.add(NoteShowFragment.getInstance(1, otherLookJsonObject.toString()));
        mFragment.add(NoteShowFragment.getInstance(1, myLookJsonObject.toString()));
        return mFragment;
    }

    public void initFragmentAdapter() {
        String[] titles = new String[]{"笔记", "收藏", "赞过"};
        mFragmentPagerAdapter = new NoteFragmentsAdapter(getSupportFragmentManager(),
                initFragments(),
                getActivity(),
                titles);
        //绑定适配器
        viewPager.setAdapter(mFragmentPagerAdapter);
        // On the first call this is still 0, so the first page is selected.
        viewPager.setCurrentItem(currentPosition);

        // 设置ViewPager的滑动监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position is stored so that a count response arriving later labels the page
                // that is actually visible.
                currentPosition = position;
                showTag(position, personNoteCountBean);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE://空闲状态
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING://滑动
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING://释放
                        break;
                }
            }
        });
        //预加载3个Fragment
        viewPager.setOffscreenPageLimit(3);
        // This comes after setAdapter so the tabs are built from the adapter's pages. The
        // offscreen limit of 3 is larger than the page count, so all three fragments stay alive.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * A null bean hides the strip. Position 0 shows SELF_NOTE_COUNT, position 1 shows
     * FAVORITE_NOTE_COUNT, and position 2 hides the strip; tvTag2 stays hidden whenever the strip
     * shows. For example, position 1 with FAVORITE_NOTE_COUNT 5 sets tvTag1 to the label, then 5,
     * padded with spaces.
     */
    private void showTag(int position, PersonNoteCountBean person) {
        if (person == null) {
            llTopTag.setVisibility(View.GONE);
        } else {
            switch (position) {
                case 0:
                    llTopTag.setVisibility(View.VISIBLE);
                    tvTag1.setVisibility(View.VISIBLE);
                    tvTag1.setText(" 笔记 " + person.getSELF_NOTE_COUNT() + " ");
                    tvTag2.setVisibility(View.GONE);
                    break;
                case 1:
                    llTopTag.setVisibility(View.VISIBLE);
                    tvTag1.setVisibility(View.VISIBLE);
                    tvTag1.setText(" 笔记 " + person.getFAVORITE_NOTE_COUNT() + " ");
                    tvTag2.setVisibility(View.GONE);
                    break;
                case 2:
                    llTopTag.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    private void getPersonalData() {
        JSONObject params = new JSONObject();
        try {
            params.put("USER_ID", UserInfo.instance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback dismisses the shared LoadingDialog on both success and failure, and writes
        // the raw response or error to the log.
        HttpClient.getInstance(this).requestAsyn("SocialProfileFilter",
                1,
                params,
                new HttpClient.ReqCallBack() {
                    @Override
                    public void onReqSuccess(String result) {
                        LoadingDialog.cancel();
                        // The response is parsed from the raw string each time a field is read.
                        // CODE is compared as the string "200", not as a number.
                        if (JSON.parseObject(result).getString("CODE").equals(String.valueOf(200))) {
                            JSONArray personalData = JSON.parseObject(result).getJSONArray("DATA");
                            // Only the first DATA element is used; a missing or empty array leaves
                            // the counters as they were.
                            if (personalData != null && personalData.size() > 0) {
                                List<PersonNoteBean> dataList = JSON.parseArray(String.valueOf(personalData), PersonNoteBean.class);
                                PersonNoteBean person = dataList.get(0);
                                // Joining with an empty string turns the value into text, so a
                                // number is never passed to setText(int), which would treat it as
                                // a resource id.
                                tvGz.setText("" + person.getNOTE_FOLLOWED_NUMER());
                                tvFs.setText("" + person.getSOCIAL_FAN_NUMBER());
                                tvHz.setText("" + person.getNOTE_LIKED_NUMBER());
                                tvInfo.setText(person.getDESCRIPTION());
                            }
                        } else {
                            // For any code other than 200, the server's ERROR text is shown as a
                            // toast.
                            ToastUtils.showToast(getActivity(), JSON.parseObject(result).getString("ERROR"));
                        }

                        Log.e("SocialProfileFilter s", result);
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        LoadingDialog.cancel();
                        ToastUtils.showToast(getActivity(), errorMsg);
                        Log.e("SocialProfileFilter e", errorMsg);
                    }
                });
    }

    private void getPersonalCount() {
        JSONObject params = new JSONObject();
        try {
            params.put("USER_ID", UserInfo.instance().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance(this).requestAsyn("FavoriteCount",
                1,
                params,
                new HttpClient.ReqCallBack() {
                    @Override
                    public void onReqSuccess(String result) {
                        LoadingDialog.cancel();
                        if (JSON.parseObject(result).getString("CODE").equals(String.valueOf(200))) {
                            // When DATA is null the field keeps its earlier value (null at first),
                            // so showTag would keep the strip hidden.
                            if (JSON.parseObject(result).get("DATA") != null) {
                                personNoteCountBean =
                                        JSON.parseObject(result).getObject("DATA", PersonNoteCountBean.class);
                                // The refresh happens here because the user may have switched
                                // pages before this response arrived.
                                showTag(currentPosition, personNoteCountBean);
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), JSON.parseObject(result).getString("ERROR"));
                        }

                        Log.e("FavoriteCount s", result);
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        LoadingDialog.cancel();
                        ToastUtils.showToast(getActivity(), errorMsg);
                        Log.e("FavoriteCount e", errorMsg);
                    }
                });
    }
}
