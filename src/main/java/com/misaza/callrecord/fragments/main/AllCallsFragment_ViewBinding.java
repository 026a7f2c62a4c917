/*
 * Binds the eight view fields of AllCallsFragment from an inflated layout and clears them again.
 * The constructor looks up each view by id through the ButterKnife Utils helpers, which raise an
 * error naming the field when a required view is missing. Five of the views are cast to
 * RecyclerView or TextView. unbind then nulls the same fields and the stored target.
 */
package com.misaza.callrecord.fragments.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class AllCallsFragment_ViewBinding<T extends AllCallsFragment> implements Unbinder {
  protected T target;

  @UiThread
  public AllCallsFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.btnFavorite = Utils.findRequiredViewAsType(source, R.id.btnFavorite, "field 'btnFavorite'", TextView.class);
    target.btnUpload = Utils.findRequiredViewAsType(source, R.id.btnUpload, "field 'btnUpload'", TextView.class);
    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'btnDelete'", TextView.class);
    // These three are plain View fields, so no cast is needed.
    target.bottomControl = Utils.findRequiredView(source, R.id.bottom_control, "field 'bottomControl'");
    target.viewNorecord = Utils.findRequiredView(source, R.id.viewNorecord, "field 'viewNorecord'");
    target.viewMain = Utils.findRequiredView(source, R.id.viewMain, "field 'viewMain'");
    target.tvNorecord = Utils.findRequiredViewAsType(source, R.id.tvNorecord, "field 'tvNorecord'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerView = null;
    target.btnFavorite = null;
    target.btnUpload = null;
    target.btnDelete = null;
    target.bottomControl = null;
    target.viewNorecord = null;
    target.viewMain = null;
    target.tvNorecord = null;

    this.target = null;
  }
}
