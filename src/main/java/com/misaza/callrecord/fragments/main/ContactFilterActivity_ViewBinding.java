/*
 * ButterKnife binder for ContactFilterActivity: the constructor assigns the RecyclerView and the
 * Toolbar found in source by id, and unbind nulls both and then its own target.
 */
package com.misaza.callrecord.fragments.main;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class ContactFilterActivity_ViewBinding<T extends ContactFilterActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ContactFilterActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Once target is null, further unbind calls do nothing.
    if (target == null) {
      return;
    }

    target.recycler_view = null;
    target.toolbar = null;

    this.target = null;
  }
}
