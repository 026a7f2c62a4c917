/*
 * Wires the settings screen's views into fields of a SettingActivity and later clears them. The
 * constructor looks up each view by id in the given root view and stores it on the target; unbind
 * nulls the same fields so the released views are no longer referenced. The target reference is
 * the only state, so the two calls must come in that order and unbind may run only once.
 */
package com.misaza.callrecord.fragments.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class SettingActivity_ViewBinding<T extends SettingActivity> implements Unbinder {
  /**
   * Activity whose fields are filled; it becomes null after unbind, which is how a second unbind
   * is detected.
   */
  protected T target;

  /**
   * Must run on the UI thread. source is the root view that holds every id below, and a missing id
   * stops construction with an exception whose message names the field.
   */
  @UiThread
  public SettingActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The row container views are plain View lookups, so any view type fits. The TextView and
    // SwitchCompat lookups also check the found view's class and fail if it differs.
    target.viewLangguague = Utils.findRequiredView(source, R.id.viewLangguague, "field 'viewLangguague'");
    target.titleLangguague = Utils.findRequiredViewAsType(source, R.id.titleLangguague, "field 'titleLangguague'", TextView.class);
    target.typeLangguague = Utils.findRequiredViewAsType(source, R.id.typeLangguague, "field 'typeLangguague'", TextView.class);
    target.viewStorage = Utils.findRequiredView(source, R.id.viewStorage, "field 'viewStorage'");
    target.titleStorage = Utils.findRequiredViewAsType(source, R.id.titleStorage, "field 'titleStorage'", TextView.class);
    target.typeStorage = Utils.findRequiredViewAsType(source, R.id.typeStorage, "field 'typeStorage'", TextView.class);
    target.viewFolder = Utils.findRequiredView(source, R.id.viewFolder, "field 'viewFolder'");
    target.titleFolder = Utils.findRequiredViewAsType(source, R.id.titleFolder, "field 'titleFolder'", TextView.class);
    target.contentFolder = Utils.findRequiredViewAsType(source, R.id.contentFolder, "field 'contentFolder'", TextView.class);
    target.nameFolder = Utils.findRequiredViewAsType(source, R.id.nameFolder, "field 'nameFolder'", TextView.class);
    target.viewDeletion = Utils.findRequiredView(source, R.id.viewDeletion, "field 'viewDeletion'");
    target.titleDeletion = Utils.findRequiredViewAsType(source, R.id.titleDeletion, "field 'titleDeletion'", TextView.class);
    target.contentDeletion = Utils.findRequiredViewAsType(source, R.id.contentDeletion, "field 'contentDeletion'", TextView.class);
    target.swDeletion = Utils.findRequiredViewAsType(source, R.id.swDeletion, "field 'swDeletion'", SwitchCompat.class);
    target.viewNorecord = Utils.findRequiredView(source, R.id.viewNorecord, "field 'viewNorecord'");
    target.titleNorecord = Utils.findRequiredViewAsType(source, R.id.titleNorecord, "field 'titleNorecord'", TextView.class);
    target.contentNorecord = Utils.findRequiredViewAsType(source, R.id.contentNorecord, "field 'contentNorecord'", TextView.class);
    target.noRecord = Utils.findRequiredViewAsType(source, R.id.noRecord, "field 'noRecord'", TextView.class);
    target.viewRemoveAds = Utils.findRequiredView(source, R.id.viewRemoveAds, "field 'viewRemoveAds'");
    target.titleRemoveAds = Utils.findRequiredViewAsType(source, R.id.titleRemoveAds, "field 'titleRemoveAds'", TextView.class);
    target.contentRemoveAds = Utils.findRequiredViewAsType(source, R.id.contentRemoveAds, "field 'contentRemoveAds'", TextView.class);
    target.noRemoveAds = Utils.findRequiredViewAsType(source, R.id.noRemoveAds, "field 'noRemoveAds'", TextView.class);
    target.viewSync = Utils.findRequiredView(source, R.id.viewSync, "field 'viewSync'");
    target.titleSync = Utils.findRequiredViewAsType(source, R.id.titleSync, "field 'titleSync'", TextView.class);
    target.contentSync = Utils.findRequiredViewAsType(source, R.id.contentSync, "field 'contentSync'", TextView.class);
  }

  /**
   * Subclasses that override this must call it, so that the fields here are released too.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewLangguague = null;
    target.titleLangguague = null;
    target.typeLangguague = null;
    target.viewStorage = null;
    target.titleStorage = null;
    target.typeStorage = null;
    target.viewFolder = null;
    target.titleFolder = null;
    target.contentFolder = null;
    target.nameFolder = null;
    target.viewDeletion = null;
    target.titleDeletion = null;
    target.contentDeletion = null;
    target.swDeletion = null;
    target.viewNorecord = null;
    target.titleNorecord = null;
    target.contentNorecord = null;
    target.noRecord = null;
    target.viewRemoveAds = null;
    target.titleRemoveAds = null;
    target.contentRemoveAds = null;
    target.noRemoveAds = null;
    target.viewSync = null;
    target.titleSync = null;
    target.contentSync = null;

    // Clearing the reference last marks the binding as used up for the check above.
    this.target = null;
  }
}
