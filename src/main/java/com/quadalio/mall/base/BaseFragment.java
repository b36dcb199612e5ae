/*
 * Gives each page fragment one lifecycle: onCreateView inflates the bindLayout() layout, binds
 * ButterKnife and registers with the default EventBus, then runs initView and doBusiness in that
 * order. fetchData runs once per created view, at the first moment when the view exists and the
 * user-visible hint is true, so whichever of onCreateView and setUserVisibleHint comes second
 * triggers it. onDestroyView undoes the binding and the registration and resets both flags, so a
 * recreated view fetches again.
 */
package com.quadalio.mall.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.simple.eventbus.EventBus;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 页面片段基类：加载 bindLayout()，绑定 ButterKnife，initView、doBusiness；
 * 页面创建且显示后调用一次 fetchData；视图存在期间接收 EventBus 事件
 */
public abstract class BaseFragment extends Fragment {
    private Unbinder unbinder;
    /**
     * Set only at the end of onCreateView, after initView and doBusiness, so fetchData never runs
     * before the views are bound.
     */
    private boolean viewCreated;
    /**
     * Stops a second fetchData for the same view; cleared in onDestroyView.
     */
    private boolean fetched;

    public abstract int bindLayout();

    public abstract void doBusiness(Context mContext);

    public abstract void fetchData();

    public void initView(View view) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(bindLayout(), container, false);
        unbinder = ButterKnife.bind(this, view);
        EventBus.getDefault().register(this);
        initView(view);
        doBusiness(getActivity());
        viewCreated = true;
        fetchIfShown();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        fetchIfShown();
    }

    private void fetchIfShown() {
        // Example: a ViewPager page created while hidden has viewCreated true but the hint false,
        // so nothing runs until setUserVisibleHint(true) calls back here.
        if (viewCreated && getUserVisibleHint() && !fetched) {
            fetched = true;
            fetchData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
        viewCreated = false;
        fetched = false;
    }
}
