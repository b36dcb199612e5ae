/*
 * Hosts the bottom tab bar and shows one page at a time in a single container. Switching hides
 * every other fragment, and a page's fragment is created by reflection from its registered class
 * the first time its tab is shown. Tags map to fragment classes in a SparseArray that addTab
 * fills. The listener is attached and tab 0 is selected only after that. Other screens can leave a
 * pending tab tag in UserInfo, where -1 means none. onResume consumes it and either switches tab
 * or, when the bag is already showing, posts a refresh event.
 */
package com.quadalio.mall;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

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
    /**
     * Maps a tab tag to the fragment class created for it. Tags are sparse (0 and 3), and a
     * fragment's manager tag is "tab" plus this number.
     */
    private final SparseArray<Class<? extends Fragment>> tabPages = new SparseArray<>();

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
        tabPages.put(tag, fragmentClass);
    }

    /** A tab's page is made the first time it shows, so the bag loads once, when it opens. */
    private void showTab(int tag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            // Matches fragments by the "tab"+tag string given when they were added, so only the
            // target stays visible.
            if (!("tab" + tag).equals(fragment.getTag())) {
                transaction.hide(fragment);
            }
        }
        Fragment page = manager.findFragmentByTag("tab" + tag);
        if (page != null) {
            transaction.show(page);
        } else {
            try {
                // The tag must have been registered through addTab, and the class needs a public
                // no-argument constructor for newInstance.
                transaction.add(R.id.main_container, tabPages.get(tag).newInstance(), "tab" + tag);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Commits synchronously, so getFragments is already current on the next switch. It also
        // commits without the saved-state check.
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int tag = UserInfo.instance().getTabBarTag();
        if (tag >= 0) {
            // Clears the pending tag before acting, so coming back to this screen again does not
            // repeat the switch.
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
