/*
 * ButterKnife binder whose constructor finds five views in source by id and assigns them to
 * GoogleDriveActivity fields; unbind nulls those fields and its own target, so the activity no
 * longer holds the views.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class GoogleDriveActivity_ViewBinding<T extends GoogleDriveActivity> implements Unbinder {
  protected T target;

  @UiThread
  public GoogleDriveActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or has another type; the
    // quoted text names the field in that error.
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
    target.viewConnect = Utils.findRequiredView(source, R.id.viewConnect, "field 'viewConnect'");
    target.viewNorecord = Utils.findRequiredView(source, R.id.viewNorecord, "field 'viewNorecord'");
    target.text_title = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'text_title'", TextView.class);
    target.login = Utils.findRequiredViewAsType(source, R.id.text_login, "field 'login'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind returns here, because the first one cleared target.
    if (target == null) {
      return;
    }

    target.listView = null;
    target.viewConnect = null;
    target.viewNorecord = null;
    target.text_title = null;
    target.login = null;

    this.target = null;
  }
}
