package com.misaza.callrecord.views.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hr.callrecord.free.R;

/**
 * The record detail header: a name above a row with the call-type icon and the number
 * (R.layout.header_view, a merge layout inflated into this view).
 */
public class HeaderView extends LinearLayout {

    private TextView title;
    private TextView subTitle;
    private ImageView icon;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The name sits above the icon and number row.
        setOrientation(VERTICAL);
        inflate(context, R.layout.header_view, this);
        title = (TextView) findViewById(R.id.header_view_title);
        subTitle = (TextView) findViewById(R.id.header_view_sub_title);
        icon = (ImageView) findViewById(R.id.header_view_icon);
    }

    /**
     * Sets the name and the number. The flag picks the incoming (true) or outgoing call icon.
     */
    public void bindTo(String name, String phone, boolean isIncommingCall) {
        title.setText(name);
        subTitle.setText(phone);
        icon.setImageResource(isIncommingCall ? R.mipmap.ic_incommingcall : R.mipmap.ic_outgoingcall);
    }
}
