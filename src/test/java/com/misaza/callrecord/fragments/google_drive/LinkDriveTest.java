/*
 * Drives the account-linking flow of GoogleDriveActivity under Robolectric, with DriveFixture as a
 * JUnit rule that supplies the stored preferences, a Drive server seeded per test and a polling
 * wait. The first test follows a successful link: the connect row starts the account chooser for
 * request code 1, and the returned name is stored, toasted and then used to list the one seeded
 * record. The second covers the consent intent sent for request code 2, a refused or cancelled
 * result, and a click made with no network. Both tests poll with waitFor because connecting and
 * listing finish off the main thread.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.hr.callrecord.free.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.misaza.callrecord.fragments.google_drive.DriveFixture.SCOPE;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.TOKEN;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.USER;
import static com.misaza.callrecord.fragments.google_drive.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Linking Google Drive through BaseGoogleDriveActivity, here from the cloud screen's
 * "connect" text.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkDriveTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own fixture.
     */
    @Rule
    public DriveFixture drive = new DriveFixture();

    /**
     * Resolves a string resource through the application, so toasts are compared with the resource
     * text rather than a literal.
     */
    private String text(int rid) {
        return RuntimeEnvironment.getApplication().getString(rid);
    }

    @Test
    public void picksStoresAndConnectsTheAccount() throws Exception {
        // One recording in the cloud, so the list shown after connecting has exactly one row to
        // count.
        drive.seed("HRCallRecord/2026_12/0912345678__2026_12_16_10_00_00.amr", new byte[]{1});
        // setup() runs create, start and resume, so the connect row is already laid out and can be
        // clicked.
        ActivityController<GoogleDriveActivity> c = Robolectric.buildActivity(GoogleDriveActivity.class).setup();
        GoogleDriveActivity a = c.get();

        a.findViewById(R.id.text_login).performClick();
        // The chooser is started for a result; request code 1 is what the later result is matched
        // against.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());

        // Pausing before delivering the result follows the real lifecycle, in which the activity
        // is paused while the chooser is in front and resumes after the result.
        c.pause();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        // The picked name is stored under CallRecorderUserName, the unlink flag is stored as true,
        // and UT.AM.getEmail() must return the same name.
        assertEquals(USER, drive.prefs().getString("CallRecorderUserName", null));
        assertTrue(drive.prefs().getBoolean("CallRecorderUnlink", false));
        assertEquals(USER, UT.AM.getEmail());
        assertEquals(text(R.string.gd_connect_ss), ShadowToast.getTextOfLatestToast());

        // onResume connects; onConnOK lists the cloud and hides the connect row.
        c.resume();
        ListView list = (ListView) a.findViewById(R.id.listView);
        // The adapter being set and the progress dialog being closed together mark the listing as
        // finished.
        waitFor(() -> list.getAdapter() != null && !a.getDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.viewConnect).getVisibility());

        // Pausing again is expected to drop the connection, so a search of the root then yields
        // null.
        c.pause();
        assertNull(GDAA.search("root", null, null));
    }

    @Test
    public void failuresOfferTheResolutionOrOnlyToast() throws Exception {
        // No token yet: the account manager answers with its consent intent.
        Account other = new Account("other@gmail.com", "com.google");
        // The shadow account manager holds the account and a "com.google" authenticator but no
        // token, so asking for a token yields the consent intent instead.
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(other);
        shadowOf(am).addAuthenticator("com.google");
        // Stores the account as the linked one before the activity starts, so setup goes straight
        // to connecting.
        drive.link("other@gmail.com");
        drive.seed("HRCallRecord/2026_12/0912345678__2026_12_16_10_00_00.amr", new byte[]{1});
        GoogleDriveActivity a = Robolectric.buildActivity(GoogleDriveActivity.class).setup().get();
        // The consent intent is sent as an IntentSender, so it appears as an intent-sender request
        // with code 2, distinct from the chooser's code 1.
        waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null);
        assertEquals(2, shadowOf(a).getLastIntentSenderRequest().requestCode);
        // Drains the started-for-result queue so the final assertNull sees only what the offline
        // click starts.
        shadowOf(a).getNextStartedActivityForResult();

        // Consent given: the retry connects and lists.
        am.setAuthToken(other, SCOPE, TOKEN);
        // With a token now set, RESULT_OK for code 2 makes the activity retry, and the retry
        // connects and lists the one record.
        a.onActivityResult(2, Activity.RESULT_OK, null);
        ListView list = (ListView) a.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Consent refused, or the picker left without an account: the email is dropped.
        a.onActivityResult(2, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED for code 2 clears the stored email and shows err_author.
        assertNull(UT.AM.getEmail());
        assertEquals(text(R.string.err_author), ShadowToast.getTextOfLatestToast());
        // Resetting makes the next assertion prove that the chooser's cancel shows the toast
        // itself, rather than reading the earlier one again.
        ShadowToast.reset();
        a.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.err_author), ShadowToast.getTextOfLatestToast());

        // No network: only the toast, no picker.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow ConnectivityManager reports being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.text_login).performClick();
        assertEquals(text(R.string.lost_internet_connection), ShadowToast.getTextOfLatestToast());
        // Null shows that the click started no chooser.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
