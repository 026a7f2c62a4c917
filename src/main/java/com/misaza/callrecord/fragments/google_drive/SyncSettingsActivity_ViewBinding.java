/*
 * Fills the annotated view fields of SyncSettingsActivity from a view tree, and clears them again
 * on unbind. The constructor looks up each id in the given source view and writes the result
 * straight into the target's fields. This works because those fields have package access and this
 * class is in the same package. unbind nulls the same fields so the activity no longer holds its
 * views.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class SyncSettingsActivity_ViewBinding<T extends SyncSettingsActivity> implements Unbinder {
  /**
   * Held until unbind and null afterwards, which makes a second unbind return early.
   */
  protected T target;

  @UiThread
  public SyncSettingsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup takes the id, a description used in the error message, and the expected class. A
    // missing view, or one of another type, raises an exception here rather than leaving a null
    // field for later.
    target.titleDes = Utils.findRequiredViewAsType(source, R.id.titleDes, "field 'titleDes'", TextView.class);
    target.contentDes = Utils.findRequiredViewAsType(source, R.id.contentDes, "field 'contentDes'", TextView.class);
    target.titleSync = Utils.findRequiredViewAsType(source, R.id.titleSync, "field 'titleSync'", TextView.class);
    target.contentSync = Utils.findRequiredViewAsType(source, R.id.contentSync, "field 'contentSync'", TextView.class);
    target.swSync = Utils.findRequiredViewAsType(source, R.id.swSync, "field 'swSync'", SwitchCompat.class);
    target.titleWifi = Utils.findRequiredViewAsType(source, R.id.titleWifi, "field 'titleWifi'", TextView.class);
    target.contentWifi = Utils.findRequiredViewAsType(source, R.id.contentWifi, "field 'contentWifi'", TextView.class);
    target.swWifi = Utils.findRequiredViewAsType(source, R.id.swWifi, "field 'swWifi'", SwitchCompat.class);
    target.titleFavorite = Utils.findRequiredViewAsType(source, R.id.titleFavorite, "field 'titleFavorite'", TextView.class);
    target.contentFavorite = Utils.findRequiredViewAsType(source, R.id.contentFavorite, "field 'contentFavorite'", TextView.class);
    target.swFavorite = Utils.findRequiredViewAsType(source, R.id.swFavorite, "field 'swFavorite'", SwitchCompat.class);
    target.titleDeletion = Utils.findRequiredViewAsType(source, R.id.titleDeletion, "field 'titleDeletion'", TextView.class);
    target.contentDeletion = Utils.findRequiredViewAsType(source, R.id.contentDeletion, "field 'contentDeletion'", TextView.class);
    target.imvDeletion = Utils.findRequiredViewAsType(source, R.id.imvDeletion, "field 'imvDeletion'", ImageView.class);
    // viewDeletion is a plain View in the activity, so only its presence is checked and no type is
    // enforced.
    target.viewDeletion = Utils.findRequiredView(source, R.id.viewDeletion, "field 'viewDeletion'");
    target.titleUnlink = Utils.findRequiredViewAsType(source, R.id.titleUnlink, "field 'titleUnlink'", TextView.class);
    target.contentUnlink = Utils.findRequiredViewAsType(source, R.id.contentUnlink, "field 'contentUnlink'", TextView.class);
    target.gdName = Utils.findRequiredViewAsType(source, R.id.gdName, "field 'gdName'", TextView.class);
    target.swUnlink = Utils.findRequiredViewAsType(source, R.id.swUnlink, "field 'swUnlink'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    // Copied to a local, so the null check and the clearing use the same reference.
    T target = this.target;
    if (target == null) {
      return;
    }

    target.titleDes = null;
    target.contentDes = null;
    target.titleSync = null;
    target.contentSync = null;
    target.swSync = null;
    target.titleWifi = null;
    target.contentWifi = null;
    target.swWifi = null;
    target.titleFavorite = null;
    target.contentFavorite = null;
    target.swFavorite = null;
    target.titleDeletion = null;
    target.contentDeletion = null;
    target.imvDeletion = null;
    target.viewDeletion = null;
    target.titleUnlink = null;
    target.contentUnlink = null;
    target.gdName = null;
    target.swUnlink = null;

    this.target = null;
  }
}
