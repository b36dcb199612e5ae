package com.quadalio.mall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.event.RefreshShopBagEvent;
import com.quadalio.mall.main.MainFragment;
import com.quadalio.mall.main.ShopbagFragment;
import com.quadalio.mall.views.TabBar;

import org.simple.eventbus.EventBus;

/**
 * 首页框架：底部标签栏切换各个页面（hide/show）
 */
public class MainActivity extends AppCompatActivity {
    private TabBar tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabBar = findViewById(R.id.main_tab_bar);
        addTab(0, "首页", MainFragment.class);
        addTab(3, "购物车", ShopbagFragment.class);
        tabBar.setOnTabChangeListener(new TabBar.OnTabChangeListener() {
            @Override
            public void onTabChange(int tag) {
                showTab(tag);
            }
        });
        tabBar.setCurrentTab(0);
    }

    private void addTab(int tag, String title, Class<? extends Fragment> fragmentClass) {
        tabBar.addTab(tag, title);
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag("tab" + tag) == null) {
            try {
                manager.beginTransaction().add(R.id.main_container, fragmentClass.newInstance(), "tab" + tag)
                        .commitNow();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void showTab(int tag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            if (("tab" + tag).equals(fragment.getTag())) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int tag = UserInfo.instance().getTabBarTag();
        if (tag >= 0) {
            UserInfo.instance().setTabBarTag(-1);
            if (tag == 3 && tabBar.getCurrentTab() == 3) {
                // 购物车已经在显示，切换不会触发 onHiddenChanged
                EventBus.getDefault().post(new RefreshShopBagEvent());
            } else {
                tabBar.setCurrentTab(tag);
            }
        }
    }

    public TabBar getTabBar() {
        return tabBar;
    }
}
