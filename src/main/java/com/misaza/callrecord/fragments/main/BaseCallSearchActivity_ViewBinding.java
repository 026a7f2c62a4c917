/*
 * ButterKnife binder for BaseCallSearchActivity: the constructor finds nine views in source by id
 * and assigns them to the activity's fields, and unbind nulls them and then its own target.
 */
package com.misaza.callrecord.fragments.main;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class BaseCallSearchActivity_ViewBinding<T extends BaseCallSearchActivity> implements Unbinder {
  protected T target;

  @UiThread
  public BaseCallSearchActivity_ViewBinding(T target, View source) {
    this.target = target;

    // viewMain, viewNorecord and bottomeControl are bound as plain View with no cast, so any view
    // type in the layout fits.
    target.viewMain = Utils.findRequiredView(source, R.id.viewMain, "field 'viewMain'");
    target.viewNorecord = Utils.findRequiredView(source, R.id.viewNorecord, "field 'viewNorecord'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", RecyclerView.class);
    target.tvNorecord = Utils.findRequiredViewAsType(source, R.id.tvNorecord, "field 'tvNorecord'", TextView.class);
    // The field bottomeControl comes from the id R.id.bottom_control; the quoted name is used only
    // in the missing-view error.
    target.bottomeControl = Utils.findRequiredView(source, R.id.bottom_control, "field 'bottomeControl'");
    target.btnFavorite = Utils.findRequiredViewAsType(source, R.id.btnFavorite, "field 'btnFavorite'", TextView.class);
    target.btnUpload = Utils.findRequiredViewAsType(source, R.id.btnUpload, "field 'btnUpload'", TextView.class);
    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'btnDelete'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A repeated unbind stops here, because target was set to null the first time.
    if (target == null) {
      return;
    }

    target.viewMain = null;
    target.viewNorecord = null;
    target.toolbar = null;
    target.recycler_view = null;
    target.tvNorecord = null;
    target.bottomeControl = null;
    target.btnFavorite = null;
    target.btnUpload = null;
    target.btnDelete = null;

    this.target = null;
  }
}
