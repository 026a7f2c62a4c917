/*
 * Robolectric tests that drive the record list, the Drive screen and the record detail screen and
 * check that no ad content ever appears. A helper saves records backed by empty files so the list
 * has rows, and the detail screen receives its record as a sticky RecordDetailBus. Each screen's
 * private showAds is invoked by reflection, after which the interstitial must be unloaded and no
 * dialog or new activity may have appeared. Sticky events are cleared before and after each test
 * so one test's record cannot reach another's screen.
 */
package com.misaza.callrecord;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.fragments.google_drive.GoogleDriveActivity;
import com.misaza.callrecord.fragments.google_drive.RecordDetailActivity;
import com.misaza.callrecord.fragments.main.AllCallsFragment;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.RecordDetailBus;
import com.misaza.callrecord.views.util.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads go through the ad stand-in, which never serves one: banners stay empty, interstitials never show.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        // Registers ContactsProvider under the contacts authority so contact lookups made by the
        // screens get an answer.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    /**
     * Saves a record whose name follows the "<number>_<direction>_<time>" scheme with an empty
     * direction, and creates an empty .amr file at its path so file checks find it.
     */
    private static CallRecordTb record(String number, String time) throws Exception {
        File dir = new File(FileHelper.getFileChildPath());
        dir.mkdirs();
        CallRecordTb record = new CallRecordTb();
        record.ContactName = number + "__" + time;
        record.Time = time;
        record.PhoneNumber = number;
        record.FilePath = new File(dir, record.ContactName + ".amr").getAbsolutePath();
        new File(record.FilePath).createNewFile();
        record.save();
        return record;
    }

    @Test
    public void aListWithRecordsShowsAnEmptyBannerRow() throws Exception {
        record("0911111111", "2024_05_01_10_00_00");
        record("0922222222", "2024_05_01_11_00_00");
        // setup runs create, start and resume, so the main screen and its fragments are built.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs work the screen posted, such as filling the list.
        shadowOf(Looper.getMainLooper()).idle();

        View list = null;
        // The list lives inside AllCallsFragment, so its RecyclerView is taken from that
        // fragment's view.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AllCallsFragment) {
                list = fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        // Rows: the day header, then two records; with two records the banner sits at flat position 1.
        RecyclerView.ViewHolder row = ((RecyclerView) list).findViewHolderForAdapterPosition(1);
        AdView banner = (AdView) row.itemView.findViewById(R.id.adsView);
        // The banner row is present and visible, yet holds no child view because no ad was ever
        // delivered.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void interstitialsNeverShow() throws Exception {
        ActivityController<GoogleDriveActivity> drive = Robolectric.buildActivity(GoogleDriveActivity.class).setup();
        assertNoAdShown(drive.get());
        // The Drive screen is fully torn down before the detail screen is built.
        drive.pause().stop().destroy();

        // Posted sticky before the activity exists, so the detail screen still receives the record
        // when it registers on create.
        BaseEventBus.getInstance().postSticky(new RecordDetailBus(record("0911111111", "2024_05_01_10_00_00")));
        ActivityController<RecordDetailActivity> detail = Robolectric.buildActivity(RecordDetailActivity.class).setup();
        assertNoAdShown(detail.get());
        // Back on the detail screen must finish it straight away rather than open anything else.
        detail.get().onBackPressed();
        assertTrue(detail.get().isFinishing());
    }

    /**
     * Runs the screen's showAds (otherwise picked at random on stop or back) and checks nothing came up.
     */
    private static void assertNoAdShown(Activity activity) throws Exception {
        // getDeclaredMethod finds the method whatever its access, and setAccessible allows calling
        // a private one.
        Method showAds = activity.getClass().getDeclaredMethod("showAds");
        showAds.setAccessible(true);
        showAds.invoke(activity);
        // Runs anything showAds posted to the main thread before the checks look for results.
        shadowOf(Looper.getMainLooper()).idle();
        Field field = activity.getClass().getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        // The interstitial stays unloaded, no dialog came up and no activity was started.
        assertFalse(((InterstitialAd) field.get(activity)).isLoaded());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
