/*
 * Holds the views of one child row in the expandable call list. The constructor looks up each view
 * by id in the inflated row, then applies a regular font to some of the text views. The fields are
 * public so that the code binding a call record to the row can set them directly. The holder
 * itself sets no content.
 */
package com.misaza.callrecord.views.util.expand;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.misaza.callrecord.App;
import com.misaza.callrecord.views.util.Font;
import com.hr.callrecord.free.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class ArtistViewHolder extends ChildViewHolder {

    public TextView callTime;
    public TextView callDuration;
    public TextView callName;
    public TextView tickerName;

    public ImageView avatar;
    public ImageView imgCheck;
    public ImageView imgSync;

    public View contact_layout;
    public View viewSync;
    public ImageView imgCallType;
    public AdView adsView;

    /**
     * The lookups must come before init, because init styles the fields these assignments fill.
     */
    public ArtistViewHolder(View view) {
        super(view);
        callTime = (TextView) view.findViewById(R.id.callTime);
        callDuration = (TextView) view.findViewById(R.id.callDuration);
        callName = (TextView) view.findViewById(R.id.callName);
        tickerName = (TextView) view.findViewById(R.id.tickerName);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        imgCheck = (ImageView) view.findViewById(R.id.imgCheck);
        imgSync = (ImageView) view.findViewById(R.id.imgSync);
        contact_layout = view.findViewById(R.id.contact_layout);
        viewSync = view.findViewById(R.id.viewSync);
        imgCallType = (ImageView) view.findViewById(R.id.imgCallType);
        adsView = (AdView) view.findViewById(R.id.adsView);
        init();
    }

    /**
     * Uses the application instance as the context. callDuration, imgSync and the other views keep
     * whatever the layout gives them.
     */
    private void init() {

        Font.ROBOT_REGULAR.apply(App.getInstance(), callTime);
        Font.ROBOT_REGULAR.apply(App.getInstance(), tickerName);
        Font.ROBOT_REGULAR.apply(App.getInstance(), callName);
    }
}
