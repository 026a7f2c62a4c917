/*
 * Lets the user pick contacts from the device address book and stores the picked ones as
 * ContactModel rows. onCreate sets up the toolbar and search bar, then onInitData reads contacts
 * that have phone numbers, keeps the numbers AppUtils accepts, pre-checks contacts that are
 * already stored and hands the list to a ContactAdapter. Typing filters the adapter, and menu
 * items check or uncheck every row. Leaving the screen, by back or by the home button, replaces
 * the stored set with the rows that are checked at that moment.
 */
package com.misaza.callrecord.fragments.main;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misaza.callrecord.fragments.google_drive.BaseGoogleDriveActivity;
import com.misaza.callrecord.models.ContactModel;
import com.misaza.callrecord.views.adapter.ContactAdapter;
import com.misaza.callrecord.views.interfaces.OnContactItemLongClickListener;
import com.misaza.callrecord.views.interfaces.OnContactItemSelectedListener;
import com.misaza.callrecord.views.util.AppUtils;
import com.hr.callrecord.free.R;

import java.util.ArrayList;
import java.util.List;

public class ContactFilterActivity extends BaseGoogleDriveActivity implements OnContactItemSelectedListener, OnContactItemLongClickListener {

    @BindView(R.id.recycler_view)
    RecyclerView recycler_view;

    EditText edtSearch;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private ContactAdapter adapter;
    private List<ContactModel> list;
    private SharedPreferences preferences;
    /**
     * Count of rows checked by tapping, raised or lowered on each toggle in onItemSelect; the
     * check-all and uncheck-all menu items do not change it.
     */
    private int selected = 0;
    private boolean isSearchOpened = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_filter_activity);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // The home indicator shows the accept icon, and the home button is routed to
        // onBackPressed, which is where the selection gets saved.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.accept);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().invalidateOptionsMenu();

        preferences = getSharedPreferences("CallRecorderPrefs", MODE_PRIVATE);

        // isSearchOpened starts false, so this call installs the search bar rather than removing
        // it.
        handleMenuSearch();

        onInitData();
    }

    protected void onInitData() {
        list = new ArrayList<>();
        ContentResolver cr = getContentResolver();
        // Contacts with at least one phone number, ordered by id so they can be walked in step
        // with the data rows below.
        Cursor masterCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=0", null,
                ContactsContract.Contacts._ID + " ASC");
        // Data rows whose MIME type is the email or phone item type, also ordered by contact id;
        // DATA1 holds the address or number. The merge loop needs both orderings.
        Cursor vendorCursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=? OR " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                ContactsContract.Data.CONTACT_ID + " ASC");
        final int CONTACTS_CONTACT_ID_INDEX = masterCursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
        final int CONTACTS_DISPLAY_NAME_INDEX = masterCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
        final int CONTACTS_HAS_THUMBNAIL_INDEX = masterCursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);

        final int VENDOR_CONTACT_ID_COLUMN_INDEX = vendorCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID); // or .Phone
        final int VENDOR_PHONE_NUMBER__COLUMN_INDEX = vendorCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.DATA1);

        // The two cursors are merged like sorted lists: for each contact, data rows are consumed
        // while their contact id is not above the contact's id. With contacts 3 and 5 and data
        // rows for 1, 3, 3, 5, 7, the row for 1 is passed over, both rows for 3 are tried against
        // contact 3, the row for 5 against contact 5, and the row for 7 is left unread when the
        // contacts run out.
        boolean isNextContactVendor = vendorCursor.moveToNext();
        while (masterCursor.moveToNext()) {
            // iterate each contact in the master contact list
            long id = masterCursor.getLong(CONTACTS_CONTACT_ID_INDEX);
            String name = masterCursor.getString(CONTACTS_DISPLAY_NAME_INDEX);
            // Once the data rows are used up, the remaining contacts are still read, but none of
            // them can match.
            if (!isNextContactVendor) continue;
            long vendorContactId = vendorCursor.getLong(VENDOR_CONTACT_ID_COLUMN_INDEX);
            while (vendorContactId <= id && isNextContactVendor) {
                // Assert: All vendor records prior to next contact are processed.
                if (vendorContactId == id) {
                    // contact id matches, add to the list
                    String phoneNumber = vendorCursor.getString(VENDOR_PHONE_NUMBER__COLUMN_INDEX);
                    String photo = masterCursor.getString(CONTACTS_HAS_THUMBNAIL_INDEX);
                    ContactModel model = new ContactModel();
                    // Only values that AppUtils.isValidInteger accepts become entries, and the
                    // number kept is whatever AppUtils.detectTelecom returns for that value.
                    if (AppUtils.isValidInteger(phoneNumber)) {
                        model.ContactName = name;
                        model.PhoneNumber = AppUtils.detectTelecom(phoneNumber);
                        model.ImagePath = photo;
                        // Duplicates are dropped using ContactModel's equals, so a contact that
                        // lists the same number twice appears once.
                        if (!list.contains(model))
                            list.add(model);
                    }
                }
                // The next data row's id is read here, before the loop condition tests it again;
                // when no rows remain, the flag ends this loop and all later matching.
                isNextContactVendor = vendorCursor.moveToNext();
                if (isNextContactVendor) {
                    vendorContactId = vendorCursor.getLong(VENDOR_CONTACT_ID_COLUMN_INDEX);
                }
            }
        }
        masterCursor.close();
        vendorCursor.close();

        // Contacts saved on an earlier visit come back checked: a fresh entry is marked when the
        // stored list holds an equal ContactModel.
        List<ContactModel> models = ContactModel.listAll(ContactModel.class);

        for (int i = 0; i < list.size(); i++) {
            ContactModel model = list.get(i);
            for (int j = 0; j < models.size(); j++) {
                if (models.contains(model)) {
                    model.setChecked(true);
                }
            }

        }

        adapter = new ContactAdapter(this, list, this, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(ContactFilterActivity.this);
        recycler_view.setLayoutManager(mLayoutManager);
        recycler_view.setItemAnimator(new DefaultItemAnimator());
        recycler_view.setHasFixedSize(true);

        recycler_view.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.check_all:
                // Check-all and uncheck-all act only on the adapter; nothing is stored until the
                // screen is left.
                adapter.setcheckedAllItem();
                break;
            case R.id.un_check_all:
                adapter.setUncheckedAllItem();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before inflating, so repeated invalidation does not stack duplicate
        // items.
        menu.clear();
        getMenuInflater().inflate(R.menu.favorite_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void handleMenuSearch() {
        // Switches between the plain title and an edit box shown as a custom action bar view.
        if (isSearchOpened) { //test if the search is open

            getSupportActionBar().setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            Log.i("AllCallSearchActivity :", " handleMenuSearch: 398 -------->");
            isSearchOpened = false;
        } else { //open the search entry
            Log.i("AllCallSearchActivity :", " handleMenuSearch: 401 -------->");
            getSupportActionBar().setDisplayShowCustomEnabled(true); //enable it to display a
            // custom view in the action bar.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            getSupportActionBar().setCustomView(R.layout.search_bar);//add the custom view
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            edtSearch = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.edtSearch); //the text editor

            edtSearch.setLayoutParams(layout);

            //filter the list whenever the search text changes
            edtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Filtering runs after every edit, with the whole current text as the query;
                    // an empty string is passed on as well.
                    doSearch(s.toString());
                }
            });
            isSearchOpened = true;
        }
    }

    private void doSearch(String string) {
        // The adapter exists only after onInitData, and onCreate attaches the text watcher before
        // that runs.
        if (adapter != null)
            adapter.getFilter().filter(string);
    }

    @Override
    public void onItemLongClick(ContactModel model) {
    }

    @Override
    public void onItemSelect(ContactModel model) {
        adapter.setCheckedItem(model);
        // The counter follows the model's checked state as it stands after the adapter's update.
        if (model.isChecked()) {
            selected++;
        } else {
            selected--;
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // The stored table is emptied first, so contacts unchecked on this visit drop out; each
        // checked row from the adapter is then saved, and the table ends up holding exactly the
        // current selection.
        ContactModel.deleteAll(ContactModel.class);

        List<ContactModel> models = adapter.getCheckedList();
        for (int i = 0; i < models.size(); i++) {
            ContactModel model = models.get(i);
            model.save();
        }

        super.onBackPressed();
    }
}
