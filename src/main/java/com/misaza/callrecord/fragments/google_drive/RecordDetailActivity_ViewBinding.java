/*
 * ButterKnife binder for RecordDetailActivity: the constructor finds seventeen views in source by
 * id, casts them and assigns them to the activity's fields. unbind nulls the same fields and then
 * its own target. The toolbar, two HeaderViews, text rows, action buttons, avatar and app bar all
 * come from a single layout, so every id below must exist in it.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misaza.callrecord.views.custom_view.HeaderView;
import com.hr.callrecord.free.R;

public class RecordDetailActivity_ViewBinding<T extends RecordDetailActivity> implements Unbinder {
  protected T target;

  @UiThread
  public RecordDetailActivity_ViewBinding(T target, View source) {
    // The target is kept so that unbind clears the fields of the same activity that this
    // constructor filled.
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The floating header and the toolbar header are two separate HeaderView instances from
    // different ids; the first argument is the layout view to search.
    target.floatHeaderView = Utils.findRequiredViewAsType(source, R.id.float_header_view, "field 'floatHeaderView'", HeaderView.class);
    target.toolbarHeaderView = Utils.findRequiredViewAsType(source, R.id.toolbar_header_view, "field 'toolbarHeaderView'", HeaderView.class);
    target.tvNote = Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'tvNote'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvAddNote = Utils.findRequiredViewAsType(source, R.id.tvAddNote, "field 'tvAddNote'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tvSize, "field 'tvSize'", TextView.class);
    target.tvFile = Utils.findRequiredViewAsType(source, R.id.tvFile, "field 'tvFile'", TextView.class);
    target.tvSync = Utils.findRequiredViewAsType(source, R.id.tvSync, "field 'tvSync'", TextView.class);
    target.tvShowList = Utils.findRequiredViewAsType(source, R.id.tvShowList, "field 'tvShowList'", TextView.class);
    // The action buttons are bound as TextView, so the layout views must be TextView or a subclass
    // of it, or the typed lookup fails.
    target.btnFavorite = Utils.findRequiredViewAsType(source, R.id.btnFavorite, "field 'btnFavorite'", TextView.class);
    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.btnEdit, "field 'btnEdit'", TextView.class);
    target.btnExport = Utils.findRequiredViewAsType(source, R.id.btnExport, "field 'btnExport'", TextView.class);
    target.btnShare = Utils.findRequiredViewAsType(source, R.id.btnShare, "field 'btnShare'", TextView.class);
    target.btnSync = Utils.findRequiredViewAsType(source, R.id.btnSync, "field 'btnSync'", TextView.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    // The field name differs from the id R.id.appbar; the quoted string names the field only for
    // the error message when the view is missing.
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Returning early makes repeated unbind calls harmless once target has been cleared.
    if (target == null) {
      return;
    }

    target.toolbar = null;
    target.floatHeaderView = null;
    target.toolbarHeaderView = null;
    target.tvNote = null;
    target.tvTime = null;
    target.tvAddNote = null;
    target.tvSize = null;
    target.tvFile = null;
    target.tvSync = null;
    target.tvShowList = null;
    target.btnFavorite = null;
    target.btnEdit = null;
    target.btnExport = null;
    target.btnShare = null;
    target.btnSync = null;
    target.avatar = null;
    target.appBarLayout = null;

    // Clearing target drops the binder's reference to the activity as well as to its views.
    this.target = null;
  }
}
