/*
 * Tests RecordDetailActivity, which takes its record from a sticky RecordDetailBus event posted
 * before the activity is built. setUp clears sticky events, registers a contacts provider with one
 * contact for the record's number, and makes the record through AllCallsFragmentTest.record. Each
 * test then calls open(), which posts the event, builds the activity and idles the main looper so
 * that posted work has run. The tests cover the header and fields, playback through SongService,
 * note and favorite writes to the database, sharing through the FileProvider, the ringtone-editor
 * hand-off, deletion relayed to MainActivity, and WAV export done on background threads.
 */
package com.misaza.callrecord.fragments.google_drive;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaFormat;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hr.callrecord.free.R;
import com.misaza.callrecord.MainActivity;
import com.misaza.callrecord.models.CallRecordTb;
import com.misaza.callrecord.stubs.ContactsProvider;
import com.misaza.callrecord.views.events.BaseEventBus;
import com.misaza.callrecord.views.events.RecordDeleteBus;
import com.misaza.callrecord.views.events.RecordDetailBus;
import com.misaza.callrecord.views.events.RecordFavoriteBus;
import com.misaza.callrecord.views.service.SongService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static com.misaza.callrecord.fragments.main.AllCallsFragmentTest.drawable;
import static com.misaza.callrecord.fragments.main.AllCallsFragmentTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RecordDetailActivity fed by the sticky RecordDetailBus.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordDetailActivityTest {

    /**
     * app is used for services, the package manager and the content resolver; tb is the record
     * under test and some tests replace it before open(); activity is set only by open().
     */
    private Application app;
    private CallRecordTb tb;
    private RecordDetailActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The bus is reached through getInstance(), so sticky events outlive a test; clearing them
        // here and in tearDown keeps one test's record or result events from reaching the next.
        BaseEventBus.getInstance().removeAllStickyEvents();
        // The provider answers the contact lookup for this number, which is where the header title
        // gets its contact name.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts")
                .add(1, "Alice", "0912345678", false, null);
        // 65000 is also the duration given to the shadow media player in the first test, which the
        // started service reports back.
        tb = record("0912345678", "OUT", "2023_05_02_10_20_30", 65000);
    }

    @After
    public void tearDown() {
        BaseEventBus.getInstance().removeAllStickyEvents();
    }

    private void open() {
        // Posted sticky before the activity exists, so the event is still delivered when the
        // activity registers during setup.
        BaseEventBus.getInstance().postSticky(new RecordDetailBus(tb));
        activity = Robolectric.buildActivity(RecordDetailActivity.class).setup().get();
        // Idling runs whatever the activity posted to the main looper during setup, so the views
        // are filled before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        // Dialogs shown by the activity are read back as ShadowDialog's latest dialog, which the
        // cast expects to be a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static CallRecordTb stored(CallRecordTb tb) {
        // Re-reads the row by id so that assertions check what was saved, not the in-memory
        // object.
        return CallRecordTb.findById(CallRecordTb.class, tb.getId());
    }

    @Test
    public void showsTheRecordAndPlaysIt() throws Exception {
        // A comma-separated account list, which tvSync shows with one account per line.
        tb.GoogleAcc = "a@gmail.com,b@gmail.com";
        tb.Note = "Call back";
        tb.save();
        // Registers media info for the file's data source, so the shadow player reports a 65000 ms
        // duration for that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tb.FilePath), new ShadowMediaPlayer.MediaInfo(65000, 0));
        open();

        View header = activity.findViewById(R.id.float_header_view);
        assertEquals("Alice", ((TextView) header.findViewById(R.id.header_view_title)).getText().toString());
        assertEquals("0912345678", ((TextView) header.findViewById(R.id.header_view_sub_title)).getText().toString());
        // The record's underscore-separated timestamp is shown in the "yyyy-MM-dd HH:mm:ss" form.
        assertEquals("2023-05-02 10:20:30", text(R.id.tvTime));
        // The record's file holds 6 bytes, the same size the FileProvider reports in the share
        // test.
        assertEquals("6 Bytes", text(R.id.tvSize));
        assertEquals(tb.FilePath, text(R.id.tvFile));
        assertEquals("a@gmail.com\nb@gmail.com", text(R.id.tvSync));
        assertEquals("Call back", text(R.id.tvNote));
        // Because a note exists, the button reads edit_note rather than add_note.
        assertEquals(activity.getString(R.string.edit_note), text(R.id.tvAddNote));

        // The activity starts SongService instead of playing audio itself, so the test builds the
        // service from that same intent to run it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SongService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with start id 1; the later call uses id 2.
        SongService service = Robolectric.buildService(SongService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // The controller is reached through a static getter and must be showing once the service
        // plays.
        assertTrue(RecordDetailActivity.getController().isShowing());
        assertEquals(65000, service.getDuration());
        // the screen starts it again on each onStart: the same record keeps playing
        service.onStartCommand(started, 0, 2);
        assertTrue(service.isPlaying());
    }

    @Test
    public void favoriteAndNoteAreStored() throws Exception {
        // An empty call type, unlike "OUT", marks the call as incoming.
        tb = record("0912345678", "", "2023_05_02_11_00_00", 5000);
        open();
        // an incoming call shows the incoming icon
        View header = activity.findViewById(R.id.float_header_view);
        // drawable() returns the resource id set on the header icon view.
        assertEquals(R.mipmap.ic_incommingcall, drawable(header, R.id.header_view_icon));
        // With no note the note view is hidden and the button offers add_note.
        assertEquals(View.GONE, activity.findViewById(R.id.tvNote).getVisibility());
        assertEquals(activity.getString(R.string.add_note), text(R.id.tvAddNote));

        activity.findViewById(R.id.tvAddNote).performClick();
        // The typed text is saved only when the positive button is pressed.
        dialog().getInputEditText().setText("Call back");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Call back", stored(tb).Note);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNote).getVisibility());
        assertEquals("Call back", text(R.id.tvNote));
        assertEquals(activity.getString(R.string.edit_note), text(R.id.tvAddNote));

        // editing starts from the stored note
        activity.findViewById(R.id.tvAddNote).performClick();
        // The dialog is prefilled from the saved note, not from an empty field.
        assertEquals("Call back", dialog().getInputEditText().getText().toString());
        dialog().getInputEditText().setText("Called");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Called", stored(tb).Note);

        // The first click sets the favorite flag in the stored row.
        activity.findViewById(R.id.btnFavorite).performClick();
        assertTrue(stored(tb).isFavorite());
        // the row is saved again with the flag flipped and keeps its note; it is handed back once
        activity.findViewById(R.id.btnFavorite).performClick();
        assertFalse(stored(tb).isFavorite());
        assertEquals("Called", stored(tb).Note);
        // Leaving posts a sticky RecordFavoriteBus for the list screens, whose list must hold this
        // record exactly once even after two toggles.
        activity.onBackPressed();
        RecordFavoriteBus favorites = BaseEventBus.getInstance().getStickyEvent(RecordFavoriteBus.class);
        assertEquals(Arrays.asList(tb), favorites.getEventList());
    }

    @Test
    public void sharesTheFileThroughTheFileProvider() throws Exception {
        open();
        activity.findViewById(R.id.btnShare).performClick();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority must match the provider that the query below resolves.
        assertEquals("com.hr.callrecord.free.provider", uri.getAuthority());
        // the provider resolves the uri to the record's file
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new File(tb.FilePath).getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 6 is the record file's size, shown as "6 Bytes" in the first test.
            assertEquals(6, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void editOpensTheRingtoneAppOrItsStorePage() throws Exception {
        open();
        // With the editor app not installed, the click shows a dialog whose button opens the store
        // page.
        activity.findViewById(R.id.btnEdit).performClick();
        MaterialDialog store = dialog();
        store.getCustomView().findViewById(R.id.btnOpenApp).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.hr.ringtone&hl=en", view.getDataString());
        // Opening the store page also dismisses the dialog.
        assertFalse(store.isShowing());

        PackageInfo ringtone = new PackageInfo();
        ringtone.packageName = "com.hr.ringtone";
        // Once a package with that name is installed in the shadow package manager, the same click
        // starts the editor directly.
        shadowOf(app.getPackageManager()).installPackage(ringtone);
        activity.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The editor is started by an action string, with the record's path in the "ring_tone_uri"
        // extra.
        assertEquals("com.n4.ringtone.views.edits.RingdroidEditActivity", edit.getAction());
        assertEquals(tb.FilePath, edit.getStringExtra("ring_tone_uri"));
    }

    @Test
    public void deleteHandsTheRecordBackSoTheListDropsIt() throws Exception {
        // MainActivity is set up and then stopped, so it is in the background while the detail
        // screen posts the delete event and picks it up on restart.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop();
        open();

        // Selects the menu item directly instead of inflating and clicking the toolbar menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.deleteView));
        assertEquals(activity.getString(R.string.delete_confirm), dialog().getTitleView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(tb), BaseEventBus.getInstance().getStickyEvent(RecordDeleteBus.class).getEventList());

        // restart and resume bring the list screen back; idling lets it handle the sticky
        // RecordDeleteBus before the row, the file and the empty view are checked.
        home.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(stored(tb));
        assertFalse(new File(tb.FilePath).exists());
        // With its only record gone, the list shows the no-record view.
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.viewNorecord).getVisibility());
    }

    @Test
    public void exportWritesTheWavAndShowsTheSuccessDialog() throws Exception {
        // two seconds of 8 kHz mono samples, decoded by a codec that copies them
        byte[] pcm = new byte[32000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) i;
        }
        // The extractor offers one "audio/3gpp" track at 8000 Hz mono whose data is pcm.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(tb.FilePath),
                MediaFormat.createAudioFormat("audio/3gpp", 8000, 1), pcm);
        // 1024-byte input and output buffers; process copies input to output, so decoded samples
        // equal the pcm bytes.
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        // Duration 1000 limits the export to one second although two seconds of samples exist.
        tb.Duration = 1000;
        open();

        activity.findViewById(R.id.btnExport).performClick();
        // Index 3 is the format choice that produces the .wav file checked below.
        dialog().setSelectedIndex(3);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The WAV is written next to the recording, under the same name with .amr replaced by
        // .wav.
        File wav = new File(tb.FilePath.replace(".amr", ".wav"));
        // decoding and writing run on threads of their own; the dialog comes through the main looper
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof MaterialDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(activity.getString(R.string.export_success), dialog().getTitleView().getText().toString());
        // The content is export_to, a space, then the WAV path.
        assertEquals(activity.getString(R.string.export_to) + " " + wav.getPath(), dialog().getContentView().getText().toString());

        // the span is Duration: one second, 8000 frames of 16-bit samples after the 44-byte header
        ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 1000 ms at 8000 frames per second is 8000 frames of 2 bytes, so 16000 data bytes follow
        // the 44-byte header.
        assertEquals(44 + 16000, out.limit());
        // Bytes 0 to 3 and 8 to 11 of the header hold the RIFF and WAVE tags.
        assertEquals("RIFFWAVE", new String(out.array(), 0, 4) + new String(out.array(), 8, 4));
        // Offset 24 holds the sample rate and offset 40 the data size, both little-endian as set
        // on the buffer.
        assertEquals(8000, out.getInt(24));
        assertEquals(16000, out.getInt(40));
        // The data matches the first 16000 pcm bytes, so samples are written unchanged and cut at
        // Duration.
        assertArrayEquals(Arrays.copyOf(pcm, 16000), Arrays.copyOfRange(out.array(), 44, out.limit()));
    }
}
