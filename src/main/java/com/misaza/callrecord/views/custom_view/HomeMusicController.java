package com.misaza.callrecord.views.custom_view;

import android.app.Activity;
import android.widget.MediaController;

/**
 * The playback controls of the record detail screen, anchored on the activity's content view.
 * SongService sets itself as the player and shows it once prepared.
 */
public class HomeMusicController extends MediaController {

    public HomeMusicController(Activity activity) {
        super(activity);
        setAnchorView(activity.findViewById(android.R.id.content));
    }
}
