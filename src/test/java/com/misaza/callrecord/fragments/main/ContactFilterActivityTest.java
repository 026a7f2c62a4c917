/*
 * Robolectric tests of ContactFilterActivity, the white-list screen. The contacts provider
 * subclass Contacts holds three contacts, two of whose names contain "an" once case and accents
 * are ignored. Each test opens the activity, checks rows by tapping them, sometimes uses the
 * search field and the check-all and uncheck-all items, and presses back. The checked contacts are
 * then read back as ContactModel rows. The first test also confirms that every cursor the provider
 * handed out was closed, and that with the filter preference set to WHITELIST,
 * FilterFragmentTest.callIsRecorded accepts only a saved number.
 */
package com.misaza.callrecord.fragments.main;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hr.callrecord.free.R;
import com.misaza.callrecord.models.ContactModel;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.adapter.ContactAdapter;
import com.misaza.callrecord.views.broadcast.PhonecallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The white list screen over the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactFilterActivityTest {

    private static final String ANNA = "0911111111";
    private static final String BOB = "0922222222";
    private static final String ANH = "0933333333";

    private Application app;
    private ContactFilterActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // lastState is a static field and so outlives a test. Setting it to CALL_STATE_IDLE starts
        // each test with no call in progress.
        ReflectionHelpers.setStaticField(PhonecallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        // cursors is static, so it is cleared for the closed-cursor check to cover only this
        // test's queries.
        Contacts.cursors.clear();
        // Registering the Contacts subclass makes every query the activity runs record its cursor.
        ContactsProvider contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        contacts.add(1, "Anna", ANNA, false, null);
        contacts.add(2, "Bob", BOB, false, null);
        contacts.add(3, "Ánh", ANH, false, null);
    }

    @Test
    public void checkedContactIsSavedAndItsCallsRecorded() {
        open();
        assertEquals(3, list.getAdapter().getItemCount());
        // the contact cursors read for the list are closed
        assertFalse(Contacts.cursors.isEmpty());
        // Every recorded cursor must be closed by the time the list has loaded.
        for (Cursor cursor : Contacts.cursors) {
            assertTrue(cursor.isClosed());
        }
        clickRow("Bob");
        // Pressing back saves the checked contacts as ContactModel rows.
        activity.onBackPressed();

        List<ContactModel> rows = ContactModel.listAll(ContactModel.class);
        assertEquals(1, rows.size());
        assertEquals("Bob", rows.get(0).ContactName);
        assertEquals(BOB, rows.get(0).PhoneNumber);

        app.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE).edit()
                .putString("CallRecorderFilter", "WHITELIST").commit();
        assertTrue(FilterFragmentTest.callIsRecorded(BOB));
        assertFalse(FilterFragmentTest.callIsRecorded(ANNA));
    }

    @Test
    public void searchAndCheckAllOrNoneChooseTheSavedContacts() {
        // A contact saved before opening comes up checked, so the checked list starts at one.
        ContactModel saved = new ContactModel();
        saved.ContactName = "Bob";
        saved.PhoneNumber = BOB;
        saved.save();

        open();
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        assertEquals(1, adapter.getCheckedList().size());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.un_check_all));
        assertEquals(0, adapter.getCheckedList().size());

        search("an", 2);
        // check_all checks only the two filtered rows. Clearing the search then shows all three
        // with those two checked, and tapping the first filtered name unchecks it, leaving one
        // saved.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.check_all));
        search("", 3);
        assertEquals(2, adapter.getCheckedList().size());
        clickRow("Anna");
        activity.onBackPressed();

        List<ContactModel> rows = ContactModel.listAll(ContactModel.class);
        assertEquals(1, rows.size());
        assertEquals(ANH, rows.get(0).PhoneNumber);
    }

    /** The contacts stand-in, keeping the cursors it hands out. */
    public static class Contacts extends ContactsProvider {
        /**
         * Static so the tests can read it after the activity has queried; shared across tests,
         * which is why setUp clears it.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each cursor is recorded before it is returned, so the test can later check that the
            // caller closed it.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void aContactWithABlankNameCanBeChecked() {
        // Registers a provider holding a contact whose name is a single space, to show such a row
        // can still be found, checked and saved.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
                .add(4, " ", "0944444444", false, null);
        open();
        clickRow(" ");
        activity.onBackPressed();

        List<ContactModel> rows = ContactModel.listAll(ContactModel.class);
        assertEquals(1, rows.size());
        assertEquals("0944444444", rows.get(0).PhoneNumber);
    }

    private void open() {
        activity = Robolectric.buildActivity(ContactFilterActivity.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the action bar's search field; the adapter filters off the main thread and
     * publishes on it.
     */
    private void search(String text, int rows) {
        EditText edtSearch = (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.edtSearch);
        edtSearch.setText(text);
        // Polls up to 300 times at 10 ms each, about 3 s, draining the looper first because the
        // filtered rows are published on the main thread. The assert after the loop fails if the
        // count never reaches rows.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() != rows; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapped so the helper need not declare InterruptedException; an interrupt fails
                // the test.
                throw new AssertionError(e);
            }
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        // A final drain so work posted alongside the last publish has run before the caller acts
        // on the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickRow(String name) {
        // Looks only at row views currently attached to the list and taps the first whose
        // contactName text equals name exactly. It fails the test if none matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.contactName)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        fail("no row " + name);
    }
}
