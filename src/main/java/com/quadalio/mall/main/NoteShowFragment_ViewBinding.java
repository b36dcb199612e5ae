/*
 * Assigns the fragment's llMain from the source view and fails with an exception that names the
 * field if it is missing. unbind clears the field and can run only once; a second call throws
 * IllegalStateException.
 */
package com.quadalio.mall.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quadalio.mall.R;

public class NoteShowFragment_ViewBinding implements Unbinder {
  private NoteShowFragment target;

  @UiThread
  public NoteShowFragment_ViewBinding(NoteShowFragment target, View source) {
    this.target = target;

    target.llMain = Utils.findRequiredViewAsType(source, R.id.ll_main, "field 'llMain'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NoteShowFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llMain = null;
  }
}
