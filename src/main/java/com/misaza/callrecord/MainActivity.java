/*
 * Home activity with a drawer and a ViewPager of three tab fragments linked to a TabLayout.
 * onCreate builds the pager from fixed fragment and title arrays and fills the drawer list from
 * NavDrawerItem. It also registers a receiver that recreates the activity on the
 * "langguage:change" broadcast and requests the runtime permissions in one batch. Drawer clicks at
 * positions 1 to 6 switch tab, open another screen or show the about dialog, and then close the
 * drawer. setChecked locks the drawer during selection mode, and onSyncDone overrides the Drive
 * base class hook to resync the database.
 */
package com.misaza.callrecord;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.misaza.callrecord.fragments.google_drive.BaseGoogleDriveActivity;
import com.misaza.callrecord.fragments.google_drive.GoogleDriveActivity;
import com.misaza.callrecord.fragments.main.AllCallsFragment;
import com.misaza.callrecord.fragments.main.FavoriteFragment;
import com.misaza.callrecord.fragments.main.FilterFragment;
import com.misaza.callrecord.fragments.settings.SettingActivity;
import com.misaza.callrecord.menus.MenuAdapter;
import com.misaza.callrecord.menus.NavDrawerItem;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.views.util.AppUtils;
import com.hr.callrecord.free.R;

import java.util.List;

/**
 * Home screen: the all calls, favorite and filter tabs, and the drawer.
 */
public class MainActivity extends BaseGoogleDriveActivity implements AdapterView.OnItemClickListener {

    private DrawerLayout mDrawerLayout;
    private ViewPager viewPager;

    /**
     * Registered in onCreate and unregistered in onDestroy; recreate() rebuilds the activity and
     * its fragments, so they are laid out again after the language broadcast.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for a
        // position, so after a restore the saved fragments are used rather than these new ones.
        final Fragment[] fragments = {new AllCallsFragment(), new FavoriteFragment(), new FilterFragment()};
        // Entry i of titles labels entry i of fragments, so both arrays must stay the same length;
        // getCount uses fragments.length.
        final int[] titles = {R.string.tab_all_calls, R.string.tab_favorite, R.string.tab_filter};
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        ListView lvDrawer = (ListView) findViewById(R.id.lvDrawer);
        MenuAdapter menuAdapter = new MenuAdapter(this, NavDrawerItem.getMenuList());
        lvDrawer.setAdapter(menuAdapter);
        // The CallRecorderReady flag defaults to true when it was never saved, and it sets the
        // adapter's checked item.
        menuAdapter.setCheckedItem(getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE).getBoolean("CallRecorderReady", true));
        lvDrawer.setOnItemClickListener(this);

        // The action string must match the sender's exactly, spelling included, or the language
        // change never reaches this receiver.
        registerReceiver(receiver, new IntentFilter("langguage:change"));
        // All seven permissions are asked for at once with request code 0; the system does not
        // prompt again for those already granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS}, 0);
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate; if it were missing, the receiver
        // registered by this activity would leak past its destruction.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 and any position above 6 go to default, which returns before the drawer is
        // closed.
        switch (position) {
            case 1:
                viewPager.setCurrentItem(0);
                break;
            case 2:
                startActivity(new Intent(this, GoogleDriveActivity.class));
                break;
            case 3:
                // The market: URI opens the store page of this app's own package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                break;
            case 4:
                // A bare "mailto:" with no address leaves the user to fill in the recipient; the
                // subject is the app name.
                Intent feedback = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                feedback.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                startActivity(feedback);
                break;
            case 5:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case 6:
                // The dialog shows the app name as its title and the app type with the fixed text
                // " V1.1" in parentheses.
                new MaterialDialog.Builder(this)
                        .title(R.string.app_name)
                        .content("(" + getString(R.string.app_type) + " V1.1)")
                        .positiveText(R.string.confirm)
                        .show();
                break;
            default:
                return;
        }
        // Every handled case reaches this line, so the drawer closes after each action.
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public DrawerLayout getmDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * True while a list is in selection mode; the drawer stays closed meanwhile.
     */
    public void setChecked(boolean checked) {
        // For example, checked true gives LOCK_MODE_LOCKED_CLOSED, so a swipe cannot open the
        // drawer until setChecked(false) unlocks it.
        mDrawerLayout.setDrawerLockMode(checked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onSyncDone(List<CallRecordTb> list) {
        // The list argument is ignored; AppUtils.syncDatabase does the whole resync itself.
        AppUtils.syncDatabase();
    }
}
