package com.misaza.callrecord.stubs;

/*
 * Test stand-in for the phone's contacts provider (authority "com.android.contacts"), which
 * Robolectric lacks. A test registers it and fills it:
 *
 *   ContactsProvider contacts =
 *           Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
 *   contacts.add(1, "Alice", "0912345678", true, null);
 *
 * It answers only queries: PhoneLookup (content://com.android.contacts/phone_lookup/<number>),
 * Contacts.CONTENT_URI and Data.CONTENT_URI (one phone row per contact).
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsProvider extends ContentProvider {

    private static final String[] LOOKUP_COLUMNS = {
            ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.STARRED,
            ContactsContract.PhoneLookup.NUMBER};
    private static final String[] CONTACT_COLUMNS = {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.STARRED};
    private static final String[] DATA_COLUMNS = {
            ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};

    private final List<Map<String, Object>> contacts = new ArrayList<>();

    /**
     * Adds a contact with one phone number.
     */
    public void add(long id, String name, String number, boolean starred, String photoUri) {
        Map<String, Object> row = new HashMap<>();
        row.put(ContactsContract.Contacts._ID, id);
        row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        row.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, photoUri);
        row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
        row.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
        row.put(ContactsContract.PhoneLookup.NUMBER, number);
        row.put(ContactsContract.Data.CONTACT_ID, id);
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.Data.DATA1, number);
        contacts.add(row);
        contacts.sort(new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare((Long) a.get(ContactsContract.Contacts._ID), (Long) b.get(ContactsContract.Contacts._ID));
            }
        });
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "" : segments.get(0);
        String[] columns;
        List<Map<String, Object>> rows = new ArrayList<>();
        if ("phone_lookup".equals(table)) {
            columns = LOOKUP_COLUMNS;
            String wanted = digits(uri.getLastPathSegment());
            for (Map<String, Object> row : contacts) {
                if (sameNumber(wanted, digits((String) row.get(ContactsContract.PhoneLookup.NUMBER)))) {
                    rows.add(row);
                }
            }
        } else if ("contacts".equals(table)) {
            // Every contact added has a phone number, so HAS_PHONE_NUMBER!=0 keeps them all.
            columns = CONTACT_COLUMNS;
            rows.addAll(contacts);
        } else if ("data".equals(table)) {
            // The rows are phone rows; a "mimetype=? OR mimetype=?" selection keeps those whose
            // mime type is among the arguments.
            columns = DATA_COLUMNS;
            for (Map<String, Object> row : contacts) {
                if (selectionArgs == null || Arrays.asList(selectionArgs).contains(row.get(ContactsContract.Data.MIMETYPE))) {
                    rows.add(row);
                }
            }
        } else {
            return null;
        }

        if (projection == null) {
            projection = columns;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /**
     * Equal digits, or the same last 8 digits when both have at least 8.
     */
    private static boolean sameNumber(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        return a.length() >= 8 && b.length() >= 8
                && a.substring(a.length() - 8).equals(b.substring(b.length() - 8));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
