/*
 * Connects FilterFragment's @BindView fields to the views of its inflated layout, and releases
 * them again. The constructor looks up each id in the source view and stores the result in the
 * matching field of target; unbind sets every one of those fields back to null.
 */
package com.misaza.callrecord.fragments.main;

import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class FilterFragment_ViewBinding<T extends FilterFragment> implements Unbinder {
  /**
   * Holds the fragment until unbind; it is cleared there so that later unbind calls return early.
   */
  protected T target;

  @UiThread
  public FilterFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.titleFilter = Utils.findRequiredViewAsType(source, R.id.titleFilter, "field 'titleFilter'", TextView.class);
    target.titleACall = Utils.findRequiredViewAsType(source, R.id.titleACall, "field 'titleACall'", TextView.class);
    target.desACall = Utils.findRequiredViewAsType(source, R.id.desACall, "field 'desACall'", TextView.class);
    target.checkACall = Utils.findRequiredViewAsType(source, R.id.checkACall, "field 'checkACall'", AppCompatCheckBox.class);
    target.titleUnknows = Utils.findRequiredViewAsType(source, R.id.titleUnknown, "field 'titleUnknows'", TextView.class);
    target.desUnknows = Utils.findRequiredViewAsType(source, R.id.desUnknown, "field 'desUnknows'", TextView.class);
    target.checkUnknows = Utils.findRequiredViewAsType(source, R.id.checkUnknown, "field 'checkUnknows'", AppCompatCheckBox.class);
    target.titleContact = Utils.findRequiredViewAsType(source, R.id.titleContact, "field 'titleContact'", TextView.class);
    target.desContact = Utils.findRequiredViewAsType(source, R.id.desContact, "field 'desContact'", TextView.class);
    target.checkContact = Utils.findRequiredViewAsType(source, R.id.checkContact, "field 'checkContact'", AppCompatCheckBox.class);
    target.titleFavorite = Utils.findRequiredViewAsType(source, R.id.titleFavorite, "field 'titleFavorite'", TextView.class);
    target.desFavorite = Utils.findRequiredViewAsType(source, R.id.desFavorite, "field 'desFavorite'", TextView.class);
    target.checkFavorite = Utils.findRequiredViewAsType(source, R.id.checkFavorite, "field 'checkFavorite'", AppCompatCheckBox.class);
    target.titleWList = Utils.findRequiredViewAsType(source, R.id.titleWList, "field 'titleWList'", TextView.class);
    target.desWList = Utils.findRequiredViewAsType(source, R.id.desWList, "field 'desWList'", TextView.class);
    target.checkWList = Utils.findRequiredViewAsType(source, R.id.checkWList, "field 'checkWList'", AppCompatCheckBox.class);
    // The five rows are bound as plain View, because the fragment only sets click listeners on
    // them and reads their ids.
    target.viewACall = Utils.findRequiredView(source, R.id.viewACall, "field 'viewACall'");
    target.viewUnknown = Utils.findRequiredView(source, R.id.viewUnknown, "field 'viewUnknown'");
    target.viewContact = Utils.findRequiredView(source, R.id.viewContact, "field 'viewContact'");
    target.viewFavorite = Utils.findRequiredView(source, R.id.viewFavorite, "field 'viewFavorite'");
    target.viewWhiteList = Utils.findRequiredView(source, R.id.viewWhiteList, "field 'viewWhiteList'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) {
      return;
    }

    target.titleFilter = null;
    target.titleACall = null;
    target.desACall = null;
    target.checkACall = null;
    target.titleUnknows = null;
    target.desUnknows = null;
    target.checkUnknows = null;
    target.titleContact = null;
    target.desContact = null;
    target.checkContact = null;
    target.titleFavorite = null;
    target.desFavorite = null;
    target.checkFavorite = null;
    target.titleWList = null;
    target.desWList = null;
    target.checkWList = null;
    target.viewACall = null;
    target.viewUnknown = null;
    target.viewContact = null;
    target.viewFavorite = null;
    target.viewWhiteList = null;

    // Dropped last, after every field has been cleared through it.
    this.target = null;
  }
}
