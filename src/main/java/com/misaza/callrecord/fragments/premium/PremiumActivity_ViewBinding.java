/*
 * ButterKnife binder for PremiumActivity: the constructor binds the title and upgrade TextViews
 * and the premium ImageView from source by id, and unbind nulls them and then its own target.
 */
package com.misaza.callrecord.fragments.premium;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class PremiumActivity_ViewBinding<T extends PremiumActivity> implements Unbinder {
  protected T target;

  @UiThread
  public PremiumActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    target.imvPremium = Utils.findRequiredViewAsType(source, R.id.imvPremium, "field 'imvPremium'", ImageView.class);
    target.tvUpgrade = Utils.findRequiredViewAsType(source, R.id.tvUpgrade, "field 'tvUpgrade'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Once the first call has cleared target, a repeated unbind returns here without touching the
    // fields.
    if (target == null) {
      return;
    }

    target.tvTitle = null;
    target.imvPremium = null;
    target.tvUpgrade = null;

    this.target = null;
  }
}
