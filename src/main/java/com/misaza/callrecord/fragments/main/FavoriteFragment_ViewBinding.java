/*
 * Binds FavoriteFragment's view fields for ButterKnife: the constructor looks up each view by id
 * in the inflated root and assigns it to the fragment's package-visible fields, and unbind clears
 * them again.
 */
package com.misaza.callrecord.fragments.main;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hr.callrecord.free.R;

public class FavoriteFragment_ViewBinding<T extends FavoriteFragment> implements Unbinder {
    protected T target;

    @UiThread
    public FavoriteFragment_ViewBinding(T target, View source) {
        this.target = target;

        // Every lookup is required: a missing id fails with an error that names the field given in
        // the text argument, and the typed variant also checks the view's class.
        target.recycler_view = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler_view'", RecyclerView.class);
        target.btnFavorite = Utils.findRequiredViewAsType(source, R.id.btnFavorite, "field 'btnFavorite'", TextView.class);
        target.btnUpload = Utils.findRequiredViewAsType(source, R.id.btnUpload, "field 'btnUpload'", TextView.class);
        target.bottomControl = Utils.findRequiredView(source, R.id.bottom_control, "field 'bottomControl'");
        target.viewNorecord = Utils.findRequiredView(source, R.id.viewNorecord, "field 'viewNorecord'");
        target.viewMain = Utils.findRequiredView(source, R.id.viewMain, "field 'viewMain'");
        target.tvNoVoiceRecord = Utils.findRequiredViewAsType(source, R.id.tvNoVoiceRecord, "field 'tvNoVoiceRecord'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds target already null and returns, so calling it twice does nothing
        // more.
        if (target == null) {
            return;
        }

        target.recycler_view = null;
        target.btnFavorite = null;
        target.btnUpload = null;
        target.bottomControl = null;
        target.viewNorecord = null;
        target.viewMain = null;
        target.tvNoVoiceRecord = null;

        this.target = null;
    }
}
