/*
 * Models one drawer entry: either the header, which carries only the checked flag, or a menu row
 * with a title and an icon resource. getMenuList builds the fixed list that the drawer shows, with
 * the header first.
 */
package com.misaza.callrecord.menus;

import com.misaza.callrecord.App;
import com.misaza.callrecord.models.BaseModel;
import com.hr.callrecord.free.R;

import java.util.ArrayList;
import java.util.List;

public class NavDrawerItem extends BaseModel {
    private String title;
    private int imageResorce;


    /**
     * Header constructor; title stays null and the icon resource stays 0, and isChecked is the
     * field inherited from BaseModel.
     */
    public NavDrawerItem(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public NavDrawerItem(String title, int imageResorce) {
        this.imageResorce = imageResorce;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getImageResorce() {
        return imageResorce;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NavDrawerItem)) {
            return false;
        }
        NavDrawerItem other = (NavDrawerItem) obj;
        // Two rows match when their titles match ignoring case and their icon resources are equal.
        // The header has no title and matches only another header.
        return (this.title == null ? other.title == null : this.title.equalsIgnoreCase(other.title)) && this.imageResorce == other.imageResorce;
    }

    /**
     * Reads titles through App.getInstance, so the application object must exist first. The header
     * starts checked and is followed by six menu rows in display order, giving seven entries.
     */
    public static List<NavDrawerItem> getMenuList(){
        List<NavDrawerItem> list = new ArrayList<>();
        list.add(new NavDrawerItem(true));
        list.add(new NavDrawerItem(App.getInstance().getString(R.string.nav_home), R.drawable.home));
        list.add(new NavDrawerItem(App.getInstance().getString(R.string.nav_cloud), R.drawable.cloud));
        list.add(new NavDrawerItem(App.getInstance().getString(R.string.nav_rate), R.drawable.rate));
        list.add(new NavDrawerItem(App.getInstance().getString(R.string.nav_feedback), R.drawable.feedback));
        list.add(new NavDrawerItem(App.getInstance().getString(R.string.settings), R.drawable.settings));
        list.add(new NavDrawerItem(App.getInstance().getString(R.string.about), R.drawable.info));
        return list;
    }
}
