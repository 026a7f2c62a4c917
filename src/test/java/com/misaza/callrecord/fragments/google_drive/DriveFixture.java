package com.misaza.callrecord.fragments.google_drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.stubs.DriveServer;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.util.FileHelper;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the Drive screens' tests: the Drive stand-in server that GDAA reaches through
 * "CallRecorderDriveUrl", the phone's Google account with its token, the contacts provider
 * stand-in, and records with their .amr files.
 */
public class DriveFixture extends TemporaryFolder {

    static final String USER = "user@gmail.com";
    static final String TOKEN = "test-token";
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    static final String FOLDER = "application/vnd.google-apps.folder";

    DriveServer server;
    ContactsProvider contacts;

    @Override
    protected void before() throws Throwable {
        super.before();
        server = new DriveServer(newFolder("drive"), TOKEN);
        prefs().edit().putString("CallRecorderDriveUrl", server.url()).commit();
        Account account = new Account(USER, "com.google");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, SCOPE, TOKEN);
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    @Override
    protected void after() {
        GDAA.disconnect();
        server.stop();
        BaseEventBus.getInstance().removeAllStickyEvents();
        super.after();
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE);
    }

    /** The account as a finished link leaves it. */
    void link(String email) {
        prefs().edit().putString("CallRecorderUserName", email).putBoolean("CallRecorderUnlink", true).commit();
        UT.init(RuntimeEnvironment.getApplication());
        UT.AM.setEmail(email);
    }

    /** A record "<number>_<OUT or empty>_<time>" with its .amr file in the recording folder. */
    CallRecordTb record(String name, boolean favorite, String googleAcc) throws Exception {
        File fl = new File(FileHelper.getFileChildPath(), name + ".amr");
        fl.getParentFile().mkdirs();
        Files.write(fl.toPath(), name.getBytes(StandardCharsets.UTF_8));
        CallRecordTb tb = new CallRecordTb();
        tb.FilePath = fl.getAbsolutePath();
        tb.ContactName = name;
        tb.Time = name.substring(name.length() - 19);
        tb.PhoneNumber = name.substring(0, name.indexOf('_'));
        tb.isIncommingCall = !name.contains("_OUT_");
        tb.isFavorite = favorite;
        tb.GoogleAcc = googleAcc;
        tb.save();
        return tb;
    }

    /** Puts a file at a path from root such as "HRCallRecord/2026_12/x.amr", making its folders. */
    String seed(String path, byte[] data) throws Exception {
        String parent = "root";
        String done = "";
        String[] names = path.split("/");
        for (int i = 0; i < names.length - 1; i++) {
            done += (done.isEmpty() ? "" : "/") + names[i];
            String id = server.find(done);
            parent = id != null ? id : server.put(parent, names[i], FOLDER, null);
        }
        return server.put(parent, names[names.length - 1], "audio/3gpp", data);
    }

    /** Runs the main looper until cond holds (AsyncTasks and GDAA answer there), at most 10 s. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 1000 && !cond.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.call());
    }

    /** Waits until GDAA.connect has given the Drive client (GDAA.search fails before). */
    static void waitConnected() throws Exception {
        waitFor(() -> GDAA.search("root", null, null) != null);
    }
}
