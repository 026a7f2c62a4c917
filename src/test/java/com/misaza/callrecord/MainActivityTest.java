package com.misaza.callrecord;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.hr.callrecord.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithThreeTabsAndTheDrawerRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_all_calls), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.tab_favorite), tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.tab_filter), tabs.getTabAt(2).getText());

        ListView drawer = (ListView) activity.findViewById(R.id.lvDrawer);
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals(activity.getString(R.string.settings), ((com.misaza.callrecord.menus.NavDrawerItem) drawer.getAdapter().getItem(5)).getTitle());
    }
}
