/*
 * Static helper around one shared Drive client. init must run first, to store the context, the
 * optional callbacks and the stored email. connect then fetches an OAuth token on a worker thread,
 * builds the client into mGOOSvc and reports the result on the main thread. search, createFolder,
 * createFile, read and trash all dereference that client inside their try blocks, so before a
 * successful connect or after disconnect they return null or false. writeFile touches only local
 * storage and pairs with read to save a downloaded file.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Google Drive access through Drive's REST API v3. connect() gets an OAuth token for the linked
 * account from AccountManager; the other calls block and run on background threads. They return
 * null (or false) on any failure.
 */
public class GDAA {

    /**
     * The Drive folder MIME type; createFolder sets it and isFolder compares against it.
     */
    private static final String MIME_FLDR = "application/vnd.google-apps.folder";
    /**
     * The token type for AccountManager is "oauth2:" followed by the scope; drive.file limits
     * access to files this app created or opened.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    /**
     * These three fields are written only by init and read by connect, and they are shared by
     * every caller in the process.
     */
    private static Context mContext;
    private static ConnectCBs mConnCBs;
    private static String mEmail;
    /**
     * Volatile because connect writes it from its worker thread while the other calls read it from
     * their own threads; it stays null until a token arrives and again after disconnect.
     */
    private static volatile Drive mGOOSvc;

    public interface ConnectCBs {
        void onConnFail(ConnectionResult connResult);

        void onConnOK();
    }

    /**
     * Remembers the context (and it as the callbacks when it is one) and the linked email. False
     * without an email.
     */
    public static boolean init(Context ctx) {
        mContext = ctx;
        // Only a context that implements ConnectCBs receives connect's outcome; otherwise the
        // outcome is dropped.
        mConnCBs = ctx instanceof ConnectCBs ? (ConnectCBs) ctx : null;
        // The email is read from UT.AM; null means no account is linked, and init returns false.
        mEmail = UT.AM.getEmail();
        return mEmail != null;
    }

    /**
     * Gets the token on a background thread; the outcome arrives on the main thread. When the
     * account manager asks for consent, the ConnectionResult carries its intent.
     */
    public static void connect() {
        // The fields are copied into finals before the thread starts, so a later init does not
        // change the values this attempt uses.
        final Context ctx = mContext;
        final ConnectCBs cbs = mConnCBs;
        final String email = mEmail;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionResult connResult;
                try {
                    // getResult blocks until the account manager answers, which is why this runs
                    // off the main thread. With notifyAuthFailure false, missing consent comes
                    // back as KEY_INTENT in the bundle instead of a notification.
                    Bundle bundle = AccountManager.get(ctx).getAuthToken(new Account(email, "com.google"),
                            SCOPE, null, false, null, null).getResult();
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    // A token builds the client and leaves connResult null, meaning success. An
                    // intent gives SIGN_IN_REQUIRED with a PendingIntent the callback can launch
                    // for consent. Neither gives SIGN_IN_FAILED.
                    if (token != null) {
                        mGOOSvc = buildDrive(ctx, token);
                        connResult = null;
                    } else if (intent != null) {
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching
                        // PendingIntent and replaces its extras with those of this intent.
                        connResult = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                                PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    } else {
                        connResult = new ConnectionResult(ConnectionResult.SIGN_IN_FAILED);
                    }
                } catch (Exception e) {
                    // Any exception, such as a cancelled request or a network error, is logged and
                    // reported as SIGN_IN_FAILED.
                    UT.le(e);
                    connResult = new ConnectionResult(ConnectionResult.SIGN_IN_FAILED);
                }
                final ConnectionResult result = connResult;
                // The result is posted to the main looper, so the callbacks can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Without callbacks the result is discarded, although a successful token
                        // has still set mGOOSvc.
                        if (cbs == null) {
                            return;
                        }
                        if (result == null) {
                            cbs.onConnOK();
                        } else {
                            cbs.onConnFail(result);
                        }
                    }
                });
            }
        }).start();
    }

    public static void disconnect() {
        // Only drops the client reference; the token is neither revoked nor cleared from
        // AccountManager.
        mGOOSvc = null;
    }

    private static Drive buildDrive(Context ctx, final String token) {
        // "CallRecorderDriveUrl" in the preferences can override the root URL; when it is absent,
        // Drive's default root is used.
        String url = ctx.getSharedPreferences("CallRecorderPrefs", Context.MODE_PRIVATE)
                .getString("CallRecorderDriveUrl", Drive.DEFAULT_ROOT_URL);
        Log.i("GDAA", "buildDrive 117:-------->  " + url);
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest request) {
                        // Every request carries the token captured when the client was built; a
                        // new token takes effect only when connect builds a new client.
                        request.getHeaders().setAuthorization("Bearer " + token);
                    }
                })
                .setRootUrl(url)
                .setApplicationName(ctx.getPackageName())
                .build();
    }

    /**
     * Quotes a value for a Drive query: \ and ' are escaped with a backslash.
     */
    private static String qs(String s) {
        // For example, qs("Bob's") gives 'Bob\'s', so a quote inside a name cannot end the string
        // literal in the query.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * Non-trashed children of prnt ("root" allowed), filtered by title and mime when not null.
     * Each entry has "titl", "gdid" and "mime".
     */
    public static ArrayList<ContentValues> search(String prnt, String titl, String mime) {
        ArrayList<ContentValues> gfs = new ArrayList<>();
        // For example, search("root", "2026_12", MIME_FLDR) builds: 'root' in parents and
        // trashed=false and name='2026_12' and mimeType='application/vnd.google-apps.folder'.
        String q = qs(prnt) + " in parents and trashed=false";
        if (titl != null) {
            q += " and name=" + qs(titl);
        }
        if (mime != null) {
            q += " and mimeType=" + qs(mime);
        }
        try {
            Drive.Files.List qry = mGOOSvc.files().list().setQ(q)
                    .setFields("nextPageToken, files(id, name, mimeType)");
            // The same request object is re-executed with each next page token, until the token is
            // null or empty.
            do {
                FileList gLst = qry.execute();
                for (com.google.api.services.drive.model.File gFl : gLst.getFiles()) {
                    ContentValues cv = new ContentValues();
                    cv.put("titl", gFl.getName());
                    cv.put("gdid", gFl.getId());
                    cv.put("mime", gFl.getMimeType());
                    gfs.add(cv);
                }
                qry.setPageToken(gLst.getNextPageToken());
            } while (qry.getPageToken() != null && qry.getPageToken().length() > 0);
        } catch (Exception e) {
            UT.le(e);
            // A failure on any page discards the rows already gathered, so null means failure and
            // an empty list means no match.
            return null;
        }
        return gfs;
    }

    public static boolean isFolder(ContentValues cv) {
        return MIME_FLDR.equals(cv.getAsString("mime"));
    }

    public static String createFolder(String prnt, String titl) {
        try {
            com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File()
                    .setName(titl).setMimeType(MIME_FLDR).setParents(Collections.singletonList(prnt));
            // setFields("id") makes the response carry only the new file's id.
            return mGOOSvc.files().create(meta).setFields("id").execute().getId();
        } catch (Exception e) {
            UT.le(e);
        }
        return null;
    }

    /**
     * Uploads file in one multipart request and returns the new id.
     */
    public static String createFile(String prnt, String titl, String mime, File file) {
        try {
            com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File()
                    .setName(titl).setMimeType(mime).setParents(Collections.singletonList(prnt));
            Drive.Files.Create create = mGOOSvc.files().create(meta, new FileContent(mime, file)).setFields("id");
            // Direct upload sends the whole file in one request instead of resumable chunks, so a
            // failed upload has to start over.
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            return create.execute().getId();
        } catch (Exception e) {
            UT.le(e);
        }
        return null;
    }

    public static byte[] read(String gdid) {
        try {
            // executeMediaAsInputStream fetches the file's content rather than its metadata.
            InputStream is = mGOOSvc.files().get(gdid).executeMediaAsInputStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The file is copied in 8192-byte chunks, but all of it ends up in memory in the
                // returned array.
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            } finally {
                // The stream is closed even when a read throws; the exception then goes to the
                // outer catch and gives null.
                is.close();
            }
        } catch (Exception e) {
            UT.le(e);
        }
        return null;
    }

    /**
     * Writes buf to path, making its folders. Null when buf is null or the write fails.
     */
    public static File writeFile(byte[] buf, String path) {
        if (buf == null) {
            return null;
        }
        File fl = new File(path);
        try {
            // getParentFile is null for a bare file name; the result of mkdirs is ignored, so a
            // failed mkdirs shows up as an exception from FileOutputStream.
            if (fl.getParentFile() != null) {
                fl.getParentFile().mkdirs();
            }
            // An existing file at path is overwritten.
            FileOutputStream fos = new FileOutputStream(fl);
            try {
                fos.write(buf);
            } finally {
                fos.close();
            }
            return fl;
        } catch (Exception e) {
            UT.le(e);
        }
        return null;
    }

    public static boolean trash(String gdid) {
        try {
            // This moves the file to the trash rather than deleting it, and search then leaves it
            // out because it filters trashed=false.
            mGOOSvc.files().update(gdid, new com.google.api.services.drive.model.File().setTrashed(true)).execute();
            return true;
        } catch (Exception e) {
            UT.le(e);
        }
        return false;
    }
}
