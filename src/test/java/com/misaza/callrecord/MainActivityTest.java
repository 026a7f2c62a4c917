/*
 * Robolectric tests of the main screen, covering its tabs, its navigation drawer and the record
 * switch inside the drawer. Each test builds the activity through start(), which also removes the
 * first intent the activity started, so later getNextStartedActivity calls only return intents the
 * test itself caused. clickRow clicks a drawer row, lets the drawer settle through idle, and
 * returns the next started intent, or null when the row opened no screen. The record switch is
 * checked against the "CallRecorderPrefs" file, which prefs() reads directly.
 */
package com.misaza.callrecord;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.fragments.google_drive.GoogleDriveActivity;
import com.misaza.callrecord.fragments.settings.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set anew by start(), so every test must call start() before touching the activity or the
     * drawer.
     */
    private MainActivity activity;
    private ListView drawer;

    private void start() {
        // setup() runs create, start and resume, so the views exist before the lookups below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = (ListView) activity.findViewById(R.id.lvDrawer);
        idle();
        // The result is thrown away; this line only keeps that intent from being returned by the
        // first clickRow.
        shadowOf(activity).getNextStartedActivity(); // the permission request
    }

    /**
     * Lets the drawer's slide finish: nothing draws under Robolectric, so its scroll is stepped by hand.
     */
    private void idle() {
        // Advancing the main looper's clock by a second runs the drawer's delayed callbacks;
        // computeScroll then steps the slide once more, and the last idle runs anything that step
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getmDrawerLayout().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent clickRow(int position) {
        // The click goes through the ListView's item click listener, as a tap would.
        shadowOf(drawer).performItemClick(position);
        idle();
        // Returns null when the row started no activity, as rows 1 and 6 do below.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tabsAndDrawerRowsOpenTheirScreens() {
        start();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_all_calls), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.tab_favorite), tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.tab_filter), tabs.getTabAt(2).getText());
        // Seven rows: row 0 holds the record switch used by the next test, and rows 1 to 6 are
        // clicked below.
        assertEquals(7, drawer.getAdapter().getCount());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        DrawerLayout layout = activity.getmDrawerLayout();
        // Moving the pager off tab 0 and opening the drawer first lets row 1 be seen resetting
        // both.
        pager.setCurrentItem(2);
        layout.openDrawer(GravityCompat.START);
        idle();
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
        // Row 1 starts no activity, but it brings the pager back to tab 0 and closes the drawer.
        assertEquals(null, clickRow(1));
        assertEquals(0, pager.getCurrentItem());
        assertFalse(layout.isDrawerOpen(GravityCompat.START));

        assertEquals(GoogleDriveActivity.class.getName(), clickRow(2).getComponent().getClassName());
        Intent rate = clickRow(3);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.hr.callrecord.free", rate.getDataString());
        Intent feedback = clickRow(4);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        // Feedback is a mail composer with no address, and the app name as its subject.
        assertEquals(activity.getString(R.string.app_name), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(SettingActivity.class.getName(), clickRow(5).getComponent().getClassName());
        // Row 6 starts nothing; it shows an about dialog instead, taken as the latest dialog
        // shown.
        assertEquals(null, clickRow(6));
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.app_name), about.getTitleView().getText().toString());
    }

    @Test
    public void recordSwitchReflectsAndStoresReady() {
        // Stored as false before start, so the switch's first state comes from preferences; commit
        // writes synchronously, so the activity reads the new value.
        prefs().edit().putBoolean("CallRecorderReady", false).commit();
        start();
        SwitchCompat swRecord = (SwitchCompat) drawer.getChildAt(0).findViewById(R.id.swRecord);
        assertFalse(swRecord.isChecked());

        // Each click toggles the switch and stores the new value right away; the opposite defaults
        // in the reads make a missing key fail the assertion.
        swRecord.performClick();
        assertTrue(prefs().getBoolean("CallRecorderReady", false));
        swRecord.performClick();
        assertFalse(prefs().getBoolean("CallRecorderReady", true));
    }

    @Test
    public void toolbarHomeOpensTheDrawerAndSelectionLocksIt() {
        start();
        DrawerLayout layout = activity.getmDrawerLayout();
        // android.R.id.home is the toolbar's home button, which is expected to open the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(layout.isDrawerOpen(GravityCompat.START));

        // As the asserts require, setChecked(true) closes the drawer and locks it closed, and
        // setChecked(false) unlocks it again.
        activity.setChecked(true);
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, layout.getDrawerLockMode(GravityCompat.START));
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
        activity.setChecked(false);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, layout.getDrawerLockMode(GravityCompat.START));
    }

    private static android.content.SharedPreferences prefs() {
        // This is the same file name the app's code uses for its settings.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
    }
}
