/*
 * Connects NotePersonalActivity's annotated fields to views in a source tree, and sends clicks on
 * eight of those views to target.onViewClicked. The one-argument constructor uses the window's
 * decor view as the source. Every lookup is required: a missing id or wrong view type fails with
 * an exception that names the field. The clickable views are also kept in private fields so that
 * unbind can detach their listeners after clearing the activity's fields. unbind can run only
 * once.
 */
package com.quadalio.mall.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.Topbar;

public class NotePersonalActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value means the bindings have already been released.
   */
  private NotePersonalActivity target;

  /**
   * These references exist only so unbind can remove the click listeners; the activity's own
   * fields are cleared separately.
   */
  private View iconView;
  private View gzView;
  private View fsView;
  private View hzView;
  private View personInfoView;
  private View settingView;
  private View locationView;
  private View infoView;

  @UiThread
  public NotePersonalActivity_ViewBinding(NotePersonalActivity target) {
    // Using the decor view as the root means every id is looked up across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NotePersonalActivity_ViewBinding(final NotePersonalActivity target, View source) {
    this.target = target;

    View view;
    // Fields without a click handler are found and cast in a single step.
    target.topbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'topbar'", Topbar.class);
    // The description string appears only in the exception thrown when the view is missing or has
    // the wrong type.
    view = Utils.findRequiredView(source, R.id.iv_icon, "field 'ivIcon' and method 'onViewClicked'");
    target.ivIcon = Utils.castView(view, R.id.iv_icon, "field 'ivIcon'", ImageView.class);
    iconView = view;
    // The listener passes the clicked view on, so onViewClicked can branch on its id. The base
    // class filters out repeated clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvGz = Utils.findRequiredViewAsType(source, R.id.tv_gz, "field 'tvGz'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_gz, "field 'llGz' and method 'onViewClicked'");
    target.llGz = Utils.castView(view, R.id.ll_gz, "field 'llGz'", LinearLayout.class);
    gzView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvFs = Utils.findRequiredViewAsType(source, R.id.tv_fs, "field 'tvFs'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_fs, "field 'llFs' and method 'onViewClicked'");
    target.llFs = Utils.castView(view, R.id.ll_fs, "field 'llFs'", LinearLayout.class);
    fsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvHz = Utils.findRequiredViewAsType(source, R.id.tv_hz, "field 'tvHz'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_hz, "field 'llHz' and method 'onViewClicked'");
    target.llHz = Utils.castView(view, R.id.ll_hz, "field 'llHz'", LinearLayout.class);
    hzView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_person_info, "field 'tvPersonInfo' and method 'onViewClicked'");
    target.tvPersonInfo = Utils.castView(view, R.id.tv_person_info, "field 'tvPersonInfo'", TextView.class);
    personInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_setting, "field 'rlSetting' and method 'onViewClicked'");
    target.rlSetting = Utils.castView(view, R.id.rl_setting, "field 'rlSetting'", RelativeLayout.class);
    settingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // ivSex, tabLayout and viewPager are only assigned; no listener is attached to them.
    target.ivSex = Utils.findRequiredViewAsType(source, R.id.iv_sex, "field 'ivSex'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.tv_location, "field 'tvLocation' and method 'onViewClicked'");
    target.tvLocation = Utils.castView(view, R.id.tv_location, "field 'tvLocation'", TextView.class);
    locationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_info, "field 'tvInfo' and method 'onViewClicked'");
    target.tvInfo = Utils.castView(view, R.id.tv_info, "field 'tvInfo'", TextView.class);
    infoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotePersonalActivity target = this.target;
    // A second call finds target already cleared and throws instead of repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared first, and the local copy is used for the rest of the cleanup.
    this.target = null;

    // Nulling the fields stops the activity from holding on to its views after unbinding.
    target.topbar = null;
    target.ivIcon = null;
    target.tvGz = null;
    target.llGz = null;
    target.tvFs = null;
    target.llFs = null;
    target.tvHz = null;
    target.llHz = null;
    target.tvPersonInfo = null;
    target.rlSetting = null;
    target.ivSex = null;
    target.tvLocation = null;
    target.tvInfo = null;
    target.tabLayout = null;
    target.viewPager = null;

    // Each anonymous listener captures the activity, so removing it stops the views from keeping
    // the activity reachable.
    iconView.setOnClickListener(null);
    iconView = null;
    gzView.setOnClickListener(null);
    gzView = null;
    fsView.setOnClickListener(null);
    fsView = null;
    hzView.setOnClickListener(null);
    hzView = null;
    personInfoView.setOnClickListener(null);
    personInfoView = null;
    settingView.setOnClickListener(null);
    settingView = null;
    locationView.setOnClickListener(null);
    locationView = null;
    infoView.setOnClickListener(null);
    infoView = null;
  }
}
