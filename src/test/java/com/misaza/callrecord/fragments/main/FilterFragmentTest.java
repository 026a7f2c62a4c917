/*
 * Checks the filter tab of MainActivity (pager item 2): each tap on a row stores a comma-separated
 * list in the "CallRecorderFilter" preference, and phone-state broadcasts then show whether the
 * manifest receiver starts ChatHeadService for a number. Tests open the tab with openFilterTab(),
 * tap rows with click(), read the preference with stored() and place calls with callIsRecorded().
 * A new activity is built whenever the tab's restored state is being checked.
 */
package com.misaza.callrecord.fragments.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.hr.callrecord.free.R;
import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.broadcast.PhonecallReceiver;
import com.misaza.callrecord.views.service.ChatHeadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filter tab of MainActivity stores "CallRecorderFilter"; CallReceiver follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterFragmentTest {

    /**
     * This number is not in the stub contacts, so it counts as unknown; CONTACT is added as Bob in
     * setUp.
     */
    private static final String UNKNOWN = "0911111111";
    private static final String CONTACT = "0922222222";

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // PhonecallReceiver keeps the last call state in a static field; resetting it to idle lets
        // each test's first RINGING start a new call instead of continuing one left by an earlier
        // test.
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        contacts.add(1, "Bob", CONTACT, false, null);
    }

    @Test
    public void boxesStoreTheFilterThatCallsFollow() {
        openFilterTab();
        // With no filter stored yet, the tab writes "ALLCALL", and a call from a contact is
        // recorded.
        assertEquals("ALLCALL", stored());
        assertTrue(callIsRecorded(CONTACT));

        // Tapping All calls clears every entry, so after Unknown the stored value holds just
        // "UNKNOWN".
        click(R.id.viewACall);
        click(R.id.viewUnknown);
        assertEquals("UNKNOWN", stored());
        assertTrue(callIsRecorded(UNKNOWN));
        assertFalse(callIsRecorded(CONTACT));

        // the All calls tab drops this tab's view; shown again, the boxes store what they show
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Page 0 is two pages away from 2, so the filter page's view is rebuilt on return; the
        // stored value must stay "UNKNOWN", and the rebuilt boxes must toggle from there to give
        // "CONTACTS".
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UNKNOWN", stored());
        click(R.id.viewUnknown);
        click(R.id.viewContact);
        assertEquals("CONTACTS", stored());
    }

    @Test
    public void allCallsAndContactsDisableTheOtherBoxes() {
        openFilterTab();
        // While All calls is on, Unknown is disabled, so tapping its row leaves "ALLCALL"
        // unchanged.
        assertFalse(box(R.id.checkUnknown).isEnabled());
        click(R.id.viewUnknown);
        assertEquals("ALLCALL", stored());

        click(R.id.viewACall);
        // With every box off, the stored filter is the empty string and an unknown caller is not
        // recorded.
        assertEquals("", stored());
        assertFalse(callIsRecorded(UNKNOWN));
        click(R.id.viewContact);
        // Contacts disables Favorite, so this tap is ignored; entries are kept in the order they
        // were checked, giving "CONTACTS,UNKNOWN".
        click(R.id.viewFavorite);
        click(R.id.viewUnknown);
        assertFalse(box(R.id.checkFavorite).isEnabled());
        assertFalse(box(R.id.checkWList).isEnabled());
        assertEquals("CONTACTS,UNKNOWN", stored());

        // All calls on and off again leaves Favorite and White list disabled under Contacts.
        click(R.id.viewACall);
        // All calls is appended to the existing list rather than replacing it, and turning it off
        // again removes only "ALLCALL".
        assertEquals("CONTACTS,UNKNOWN,ALLCALL", stored());
        click(R.id.viewACall);
        assertFalse(box(R.id.checkFavorite).isEnabled());

        // A new screen restores the boxes and keeps the stored filter.
        openFilterTab();
        assertTrue(box(R.id.checkContact).isChecked());
        assertTrue(box(R.id.checkUnknown).isChecked());
        assertFalse(box(R.id.checkFavorite).isEnabled());
        assertEquals("CONTACTS,UNKNOWN", stored());

        click(R.id.viewContact);
        // Once Contacts is off, White list is enabled again; checking its box directly also stores
        // the value, appended after "UNKNOWN".
        assertTrue(box(R.id.checkWList).isEnabled());
        box(R.id.checkWList).setChecked(true);
        assertEquals("UNKNOWN,WHITELIST", stored());
        click(R.id.viewWhiteList);
        // Tapping the White list row opens ContactFilterActivity to edit the list instead of
        // toggling the box.
        assertEquals(ContactFilterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void openFilterTab() {
        // Builds a new MainActivity each time, so a second call shows what the tab restores from
        // the preference; the looper must idle for the page switch to create the tab's views.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CheckBox box(int id) {
        return (CheckBox) activity.findViewById(id);
    }

    /**
     * Ids passed here are the row views around each checkbox, so the row's click handler does the
     * toggling.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String stored() {
        // Returns null when the tab has never written the filter.
        return app.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE).getString("CallRecorderFilter", null);
    }

    /**
     * Rings, answers and hangs up a call from number through the manifest's CallReceiver; true
     * when it started the recording service.
     */
    static boolean callIsRecorded(String number) {
        // Clearing the started services first means that only a service started by this call is
        // examined.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        String[] states = {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE};
        for (String state : states) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            // Idling after each state lets the receiver handle RINGING, OFFHOOK and IDLE in order,
            // as separate broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the first service started since the clear is compared; the result is true when that
        // service is ChatHeadService.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && started.getComponent().getClassName().equals(ChatHeadService.class.getName());
    }
}
