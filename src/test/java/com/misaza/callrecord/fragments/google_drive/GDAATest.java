/*
 * Tests GDAA's static Drive client directly. setUp points it at a fresh DriveServer through
 * "CallRecorderDriveUrl" and registers an account whose token the server accepts. connect() must
 * run before the other GDAA calls: it sets the email on UT.AM, passes a Cbs to GDAA.init, then
 * polls until one of the two callbacks fires. roundTrip covers creating, searching, reading,
 * writing and trashing; errorPaths covers init without an email, an unknown account, a consent
 * request and a refused token. tearDown disconnects the shared client so the next test starts
 * unconnected.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.misaza.callrecord.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GDAA against the Drive stand-in server, with the token from ShadowAccountManager.
 */
@RunWith(RobolectricTestRunner.class)
public class GDAATest {

    /**
     * Must equal the token the server is created with, or every call is refused.
     */
    private static final String TOKEN = "test-token";
    /**
     * The scope the token is stored under; the client has to ask for this same scope to get the
     * token.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    private static final String FOLDER = "application/vnd.google-apps.folder";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DriveServer server;
    private Account account;

    /** A context that is also the connection callbacks, as the Drive screens are. */
    private static class Cbs extends ContextWrapper implements GDAA.ConnectCBs {
        /**
         * Set by onConnOK; fail keeps the result passed to onConnFail. connect stops waiting once
         * either is set.
         */
        boolean ok;
        ConnectionResult fail;

        Cbs(Context base) {
            super(base);
        }

        @Override
        public void onConnFail(ConnectionResult connResult) {
            fail = connResult;
        }

        @Override
        public void onConnOK() {
            ok = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new folder for each test keeps the server's files from carrying over between tests.
        server = new DriveServer(tmp.newFolder("drive"), TOKEN);
        app.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE).edit()
                .putString("CallRecorderDriveUrl", server.url()).commit();
        account = new Account("user@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, SCOPE, TOKEN);
        // UT.init runs before connect sets an email on UT.AM.
        UT.init(app);
    }

    @After
    public void tearDown() {
        GDAA.disconnect();
        server.stop();
    }

    /** Connects as email and waits for one of the callbacks. */
    private Cbs connect(String email) throws InterruptedException {
        UT.AM.setEmail(email);
        Cbs cbs = new Cbs(app);
        // init returns false when no email is set, as errorPaths checks.
        assertTrue(GDAA.init(cbs));
        GDAA.connect();
        // 500 rounds of 10 ms cap the wait at about 5 s; the callbacks arrive through the main
        // looper, so it has to be idled.
        for (int i = 0; i < 500 && !cbs.ok && cbs.fail == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return cbs;
    }

    @Test
    public void roundTrip() throws Exception {
        assertTrue(connect("user@gmail.com").ok);

        String titl = "0912345678__2026_12_16_10_00_00";
        String root = GDAA.createFolder("root", "HRCallRecord");
        // titl2Month takes the year and month from the title's timestamp, "2026_12" here.
        String month = GDAA.createFolder(root, UT.titl2Month(titl));
        assertNotNull(month);
        // The bytes include zero, 0xff, a CRLF and "--", which a text conversion or a badly framed
        // request body would corrupt.
        byte[] data = {1, 2, 3, 0, (byte) 0xff, '\r', '\n', '-', '-'};
        File fl = tmp.newFile("rec.amr");
        Files.write(fl.toPath(), data);
        String id = GDAA.createFile(month, titl + ".amr", "audio/3gpp", fl);
        assertEquals(id, server.find("HRCallRecord/2026_12/" + titl + ".amr"));
        assertArrayEquals(data, server.data(id));

        // Each result row is a ContentValues with the keys gdid, titl and mime.
        ArrayList<ContentValues> cvs = GDAA.search("root", "HRCallRecord", FOLDER);
        assertEquals(1, cvs.size());
        assertEquals(root, cvs.get(0).getAsString("gdid"));
        assertTrue(GDAA.isFolder(cvs.get(0)));
        cvs = GDAA.search(month, null, null);
        assertEquals(titl + ".amr", cvs.get(0).getAsString("titl"));
        assertEquals("audio/3gpp", cvs.get(0).getAsString("mime"));
        assertFalse(GDAA.isFolder(cvs.get(0)));

        // Quotes in names, and paging through nextPageToken.
        GDAA.createFolder(root, "it's");
        // A name with a quote must still match exactly one entry.
        assertEquals(1, GDAA.search(root, "it's", null).size());
        // With one entry per page, 2 results come back only if search follows nextPageToken to the
        // second page.
        server.pageSize = 1;
        assertEquals(2, GDAA.search(root, null, null).size());

        byte[] buf = GDAA.read(id);
        assertArrayEquals(data, buf);
        // The "local/HRCallrecord" folders do not exist yet, so writeFile has to create them.
        File out = GDAA.writeFile(buf, tmp.getRoot() + "/local/HRCallrecord/" + titl + ".amr");
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        // A null buffer gives null and writes no file.
        assertNull(GDAA.writeFile(null, tmp.getRoot() + "/x.amr"));

        assertTrue(GDAA.trash(id));
        assertTrue(server.trashed(id));
        // A trashed file no longer shows up in search.
        assertEquals(0, GDAA.search(month, null, null).size());
    }

    @Test
    public void errorPaths() throws Exception {
        UT.AM.setEmail(null);
        assertFalse(GDAA.init(new Cbs(app)));

        // An account the account manager does not know: failure without a resolution.
        Cbs cbs = connect("nobody@gmail.com");
        assertFalse(cbs.ok);
        assertFalse(cbs.fail.hasResolution());

        // No token yet but an authenticator: the failure carries the consent intent.
        Account other = new Account("other@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(other);
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        cbs = connect("other@gmail.com");
        assertTrue(cbs.fail.hasResolution());

        // A token the server refuses: every call fails.
        AccountManager.get(app).setAuthToken(account, SCOPE, "wrong-token");
        // Connecting still succeeds with the wrong token; the refusal only appears on calls, each
        // of which then returns null or false.
        assertTrue(connect("user@gmail.com").ok);
        assertNull(GDAA.search("root", null, null));
        assertNull(GDAA.createFolder("root", "HRCallRecord"));
        assertNull(GDAA.read("f1"));
        assertFalse(GDAA.trash("f1"));

        // The OUT segment does not change the month that titl2Month extracts.
        assertEquals("2026_12", UT.titl2Month("0912345678_OUT_2026_12_16_10_00_00"));
    }
}
