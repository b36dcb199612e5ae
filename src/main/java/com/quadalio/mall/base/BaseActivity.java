/*
 * Base activity that inflates the layout from bindLayout and binds ButterKnife fields to it. It
 * then calls initView with the root view and doBusiness with this activity, in that order. The
 * binding is released in onDestroy.
 */
package com.quadalio.mall.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * 页面基类：设置 bindLayout() 的布局，绑定 ButterKnife，然后 initView、doBusiness
 */
public abstract class BaseActivity extends AppCompatActivity {
    private Unbinder unbinder;

    public abstract int bindLayout();

    public abstract void doBusiness(Context mContext);

    public void initView(View view) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(bindLayout(), null);
        setContentView(view);
        // Binding must follow setContentView so the views exist, which lets initView and
        // doBusiness use the bound fields.
        unbinder = ButterKnife.bind(this);
        initView(view);
        doBusiness(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    public Activity getActivity() {
        return this;
    }
}
