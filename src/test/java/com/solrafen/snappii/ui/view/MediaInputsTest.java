/*
 * Exercises media and file inputs, PDF forms and their overlays in the app's window under
 * Robolectric. `openForm` adds controls to the first tab of the example app, registers the app
 * with the test server, launches it and keeps the activity controller and window in fields.
 * `giveResult`, `formValue` and the tests read those fields, so `openForm` or one of its wrappers
 * must run first in each test. Results from recorders, pickers and scanners are simulated by
 * pausing the window, delivering an activity result and resuming it. Uploads and submits are
 * checked on the server's rows and files.
 */
package com.solrafen.snappii.ui.view;

import static com.solrafen.snappii.StartApp.waitFor;
import static com.solrafen.snappii.StartApp.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.snappii.library.pdf.overlay.CheckboxPdfOverlay;
import com.snappii.library.pdf.overlay.ImagePdfOverlay;
import com.snappii.library.pdf.overlay.PdfOverlay;
import com.snappii.library.pdf.overlay.RadioPdfOverlay;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.orm.SaveFormValueHelper;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.AudioInputClickListener;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.ui.view.pdf.PdfFormOverlays;
import com.solrafen.snappii.ui.view.pdf.binder.SRadioInputViewPdfOverlayBinder;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaInputsTest {
    @Rule
    public ServerRule server = new ServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Closes a control's JSON object, as with the frame values in the test strings: the first
     * brace ends the frame and the second ends the control.
     */
    private static final String FRAME = ", frame: {x: 10, y: 10, width: 300, height: 80}}";

    /**
     * Set by `openForm`. `giveResult` and several tests pause and resume the window through it.
     */
    private ActivityController<?> controller;
    private TabBottomAppActivity window;

    /**
     * The server holds the example app with these controls on its first tab; the launcher opens
     * the window with that tab's form.
     */
    private FormView openForm(String... controls) throws Exception {
        return openForm(ServerRule.exampleApp(), controls);
    }

    private FormView openForm(JsonObject app, String... controls) throws Exception {
        // Appends to the first tab's own `controls` array, so these controls come after any the
        // example tab already has.
        JsonObject tab = app.getAsJsonObject("config").getAsJsonArray("tabs").get(0).getAsJsonObject();
        for (String control : controls) {
            tab.getAsJsonArray("controls").add(JsonParser.parseString(control));
        }
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        // Launching loads the app from the server. The controller of the started activity is kept
        // so the tests can drive its life cycle.
        controller = StartApp.startNextActivity();
        window = (TabBottomAppActivity) controller.get();
        return StartApp.form(window);
    }

    /**
     * The first tab holds this input and a Send button that submits it to this data source, whose
     * id is 6.
     */
    private FormView openFormSendingTo(String dataSource, String input) throws Exception {
        JsonObject app = ServerRule.exampleApp();
        JsonObject config = app.getAsJsonObject("config");
        config.getAsJsonArray("dataSources").add(JsonParser.parseString(dataSource));
        // The tab's submit action writes to data source 6, so the JSON passed as `dataSource` must
        // carry id 6.
        config.getAsJsonArray("tabs").get(0).getAsJsonObject().add("actions", JsonParser.parseString("[{type: 'dataSource', dataSourceId: 6}]"));
        return openForm(app, input,
                "{id: 'btn_send', type: 'SubmitButton', title: 'Send', controlType: 'BUTTON_TEXT', frame: {x: 10, y: 100, width: 300, height: 40}}");
    }

    /**
     * The first tab holds a PDF form of these controls, each mapped to the PDF field of its id; a
     * tap on the form's button opens it.
     */
    private FormView openPdfForm(String... controls) throws Exception {
        List<String> mappings = new ArrayList<>();
        for (String control : controls) {
            // Each control is mapped under its own id to a PDF field of the same id, with the
            // form's data field also of that id.
            String id = JsonParser.parseString(control).getAsJsonObject().get("id").getAsString();
            mappings.add("\"" + id + "\": {inputFieldId: \"" + id + "\", fieldId: \"" + id + "\"}");
        }
        FormView tab = openForm("{id: 'pdf_report', type: 'PdfFormControl', title: 'Report', pdfFormDataMappings: {"
                + String.join(",", mappings) + "}, controls: [" + String.join(",", controls) + "]" + FRAME);
        // The PDF form control is the tab's last child, because it is added after the example
        // tab's controls. Clicking it and idling opens the PDF form, which `StartApp.form` then
        // returns instead of the tab.
        tab.getChildAt(tab.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        return StartApp.form(window);
    }

    private static SValue formValue(String controlId) {
        // Reads the value of the form the form manager shows at the moment, so after `openPdfForm`
        // this is the PDF form's value.
        return SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId(controlId);
    }

    /**
     * Another app gives its result while the window is under it; the window then shows again.
     */
    private void giveResult(SBundle request, Intent data) {
        // The request is registered with the result bus to get its code. The window is paused and
        // resumed around the result, as when another app's screen was in front.
        int code = ActivityResultBus.getInstance().generateRequestCode(request);
        controller.pause();
        window.onActivityResult(code, Activity.RESULT_OK, data);
        controller.resume();
    }

    /**
     * The icon that an input shows.
     */
    private static int iconOf(ViewGroup input) {
        // An input's second child is its icon. The resource id it was created from identifies the
        // icon.
        return shadowOf(((ImageView) input.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRecordingBecomesTheAudioInputsValueAndPlaysInThePlayer() throws Exception {
        // Android grants the store's billing permission when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        FormView form = openForm("{id: 'in_audio', type: 'AudioInput', maxDuration: 30, recordQuality: 'HIGH'" + FRAME,
                "{id: 'player', type: 'AudioPlayer', frame: {x: 10, y: 100, width: 300, height: 40}}");
        ComponentName recorder = new ComponentName("com.example.recorder", "com.example.recorder.Record");
        shadowOf(window.getPackageManager()).addActivityIfNotPresent(recorder);
        IntentFilter records = new IntentFilter(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        records.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(window.getPackageManager()).addIntentFilterForActivity(recorder, records);
        SAudioInputView input = find(form, SAudioInputView.class);
        assertEquals(R.drawable.ic_mic_black_72dp, iconOf(input));

        // the microphone is asked for; a denial shows why it is needed
        AudioInputClickListener tap = new AudioInputClickListener(window, (AudioInput) SnappiiApplication.getConfig().getControlById("in_audio"), input);
        tap.execute();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(window).getLastRequestedPermission();
        // The two -1 results are `PackageManager.PERMISSION_DENIED` for each requested permission.
        // Because a rationale is to be shown, a denial produces the explaining dialog instead of
        // starting the recorder.
        shadowOf(window.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        window.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        ShadowLooper.idleMainLooper();
        assertEquals("Audio permission is needed to record the sound", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Android's permission request started, and no recorder
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(window).getNextStartedActivityForResult().intent.getAction());

        // granted, the input without a recording starts the recorder, for at most 30 s in high quality
        shadowOf(window.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK);
        tap.execute();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult record = shadowOf(window).getNextStartedActivityForResult();
        // The recorder intent carries the control's `maxDuration` of 30 as its duration limit, and
        // the extra that `SoundRecorderIntentBuilder` defines for the record quality.
        assertEquals(30, record.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        assertEquals(2, record.intent.getIntExtra(SoundRecorderIntentBuilder.EXTRA_QUALITY, -1));
        Uri output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes three bytes to the output the input asked the recorder for, so the copied value's
        // length of 3 shows the file came from there.
        Files.write(new File(output.getPath()).toPath(), new byte[]{1, 2, 3});
        controller.pause();
        shadowOf(window).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(output));
        controller.resume();

        // the recording is the form's value, kept under the control's name; the input shows play
        SAudioValue value = (SAudioValue) formValue("in_audio");
        assertFalse(value.isEmpty());
        // The recording is stored as `<control id>.m4a`.
        assertEquals("in_audio.m4a", new File(value.getPath()).getName());
        assertEquals(3, new File(value.getPath()).length());
        assertEquals(R.drawable.ic_play_circle_outline_black_72dp, iconOf(input));
        // with a recording, a tap offers to play it, record again or clear it
        tap.execute();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the choices dialog is "Record"; picking it starts the recorder again instead
        // of playing.
        assertEquals("Record", choices.getListView().getItemAtPosition(1));
        shadowOf(choices).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, shadowOf(window).getNextStartedActivityForResult().intent.getAction());

        // the player plays it: play, the elapsed and the remaining time, seek, pause, stop
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(value.getPath()), new ShadowMediaPlayer.MediaInfo(185000, 0));
        SAudioPLayerView player = find(form, SAudioPLayerView.class);
        player.setValue(value);
        ToggleButton play = player.findViewById(R.id.play_pause_button);
        TextView time = player.findViewById(R.id.time_view);
        play.performClick();
        ShadowLooper.idleMainLooper(63, TimeUnit.SECONDS);
        assertTrue(play.isChecked());
        assertEquals("01:02", time.getText().toString());
        // Tapping the time view changes what it shows: after one more second it reads 02:01
        // instead of the elapsed time.
        time.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("02:01", time.getText().toString());
        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        seekBar.setProgress(100);
        // `setProgress` does not call the seek listener's stop callback, so the test calls it to
        // make the player seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("01:24", time.getText().toString());
        play.performClick();
        assertFalse(play.isChecked());
        player.findViewById(R.id.stop_button).performClick();
        assertEquals("00:00", time.getText().toString());
    }

    @Test
    public void aPlayerWithNothingToPlayStaysDisabledWhenItsFormulaEnablesIt() throws Exception {
        FormView form = openForm("{id: 'player', type: 'AudioPlayer', enablingFormula: {formula: '1 = 1'},"
                + " frame: {x: 10, y: 100, width: 300, height: 40}}");
        SAudioPLayerView player = find(form, SAudioPLayerView.class);
        assertTrue(player.isViewEnabled());
        // The player view follows the enabling formula, but its play button stays disabled because
        // there is no value to play.
        assertFalse(player.findViewById(R.id.play_pause_button).isEnabled());
    }

    @Test
    public void twoRecordingsSentFromTwoSubmitsKeepTheirOwnFilesOnTheServer() throws Exception {
        FormView form = openFormSendingTo("{id: 6, name: 'Survey', fields: [{id: 'memo'}]}",
                "{id: 'in_audio', type: 'AudioInput', fieldId: {id: 'memo'}" + FRAME);
        for (int sent = 1; sent <= 2; sent++) {
            File recording = folder.newFile("rec" + sent + ".m4a");
            // The files hold 1 and 2 bytes. Each server row is later matched to its recording by
            // the length of the file its URL serves.
            Files.write(recording.toPath(), new byte[sent]);
            giveResult(new SBundle("in_audio"), new Intent().setData(Uri.fromFile(recording)));
            // the button takes no second tap within a second
            Thread.sleep(1000);
            find(form, SCustomButtonView.class).performClick();
            // The lambda needs an effectively final copy of the loop counter. Each pass waits for
            // exactly one more row.
            int rows = sent;
            waitFor(() -> server.server().rows(42, 6).size() == rows);
        }
        // each row's address serves the recording sent with it
        for (int row = 0; row < 2; row++) {
            URL memo = new URL(server.server().rows(42, 6).get(row).get("memo").getAsString());
            try (InputStream in = memo.openStream()) {
                assertEquals(row + 1, in.readAllBytes().length);
            }
        }
    }

    @Test
    public void aRecordedVideoIsCopiedToTheDeviceAndUploadsWithItsThumbnail() throws Exception {
        FormView form = openFormSendingTo("{id: 6, name: 'Clips', fields: [{id: 'clip'}, {id: 'still'}]}",
                "{id: 'in_video', type: 'VideoInput', fieldId: {id: 'clip'}, thumbnailFieldId: 'still'" + FRAME);
        Uri recorded = Uri.parse("content://media/external/video/media/3");
        // The recorded video is a content URI. The shadow resolver serves three bytes for it and
        // the metadata retriever a frame, from which the input's thumbnail is made.
        shadowOf(window.getContentResolver()).registerInputStream(recorded, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        ShadowMediaMetadataRetriever.addFrame(window, recorded, 1, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        SBundle request = new SBundle("in_video");
        // Marks the result as a recorded video; the input is expected to copy it to a file on the
        // device, whose length of 3 is checked below.
        request.getBundle().putString("activityResultDocumentType", "RecordVideo");
        giveResult(request, new Intent().setData(recorded));
        // the input shows a frame of the video
        SVideoInputView input = find(form, SVideoInputView.class);
        assertEquals(View.VISIBLE, input.getChildAt(0).getVisibility());
        assertEquals(3, new File(((SVideoValue) formValue("in_video")).getPath()).length());

        find(form, SCustomButtonView.class).performClick();
        waitFor(() -> !server.server().rows(42, 6).isEmpty());
        JsonObject row = server.server().rows(42, 6).get(0);
        // Both the clip and its thumbnail are uploaded, and their fields hold URLs under the
        // server's `/files/` path.
        assertTrue(row.get("clip").getAsString().startsWith(server.server().getUrl() + "/files/"));
        assertTrue(row.get("still").getAsString().startsWith(server.server().getUrl() + "/files/"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
    public void aPickedPdfBecomesTheDocumentInputsValueShowingItsFirstPage_aFileOfAnotherTypeIsRefused() throws Exception {
        // the PDF form that goes with the input keeps a value, which a new PDF clears; the ids hold a quote
        FormView form = openPdfForm("{id: \"in_doc's\", type: 'DocumentUploadInput', documentType: 'PDF'" + FRAME,
                "{id: \"in_doc'spdfFormEditor\", type: 'Label', text: ''" + FRAME);
        SaveFormValueHelper saved = SaveFormValueHelper.getHelper(window);
        // Stores a saved value for the PDF editor control, whose id is the input's id plus
        // "pdfFormEditor", with formKey ''. The ids contain a quote, and the parameter binding
        // keeps it out of the SQL text.
        saved.getWritableDatabase().execSQL("INSERT INTO saved_form_values (controlId, formKey, value) VALUES (?, '', '{}')",
                new Object[]{"in_doc'spdfFormEditor"});
        assertNotNull(saved.selectOne("in_doc'spdfFormEditor", ""));
        SDocumentInputView input = find(form, SDocumentInputView.class);
        File text = folder.newFile("notes.txt");
        // The text file is refused with a toast, and the input's value stays empty.
        giveResult(new SBundle("in_doc's"), new Intent().setData(Uri.fromFile(text)));
        waitFor(() -> "Wrong document format".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(formValue("in_doc's").isEmpty());

        File pdf = folder.newFile("contract.pdf");
        // A minimal one-page PDF whose MediaBox is 200 by 300 points. The preview image must have
        // that size, rendered through the `ShadowPdfRenderer` shadows this test installs.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        giveResult(new SBundle("in_doc's"), new Intent().setData(Uri.fromFile(pdf)));
        waitFor(() -> !formValue("in_doc's").isEmpty());
        // Accepting the new PDF deletes the saved PDF editor value stored above.
        assertNull(saved.selectOne("in_doc'spdfFormEditor", ""));
        saved.close();
        SDocumentValue value = (SDocumentValue) formValue("in_doc's");
        assertEquals(pdf.getPath(), value.getPath());
        // the input shows the document's first page in place of its icon
        Bitmap page = BitmapFactory.decodeFile(value.getPreviewPath());
        assertEquals(200, page.getWidth());
        assertEquals(300, page.getHeight());
        // The input's first child shows the preview and its second, the icon, is hidden.
        assertEquals(View.VISIBLE, input.getChildAt(0).getVisibility());
        assertEquals(View.GONE, input.getChildAt(1).getVisibility());
        // on the PDF form, the input's overlay shows the page too
        ImagePdfOverlay attached = (ImagePdfOverlay) form.getPdfOverlays().getOverlay("in_doc's");
        assertEquals(value.getPreviewPath(), attached.getValue());
        assertEquals("Linked document file", attached.getDescription());
        assertEquals("Your file was successfully uploaded", ShadowToast.getTextOfLatestToast());
    }

    private File spreadsheet(String name, String... rows) throws Exception {
        File file = folder.newFile(name);
        // Builds a minimal xlsx file: a zip with one worksheet whose cells are inline strings, one
        // `<row>` per row argument.
        StringBuilder sheet = new StringBuilder("<worksheet><sheetData>");
        for (String row : rows) {
            sheet.append("<row>");
            // The -1 limit keeps empty trailing cells, so "true,,,green" gives empty store and
            // photo cells rather than fewer cells.
            for (String cell : row.split(",", -1)) {
                sheet.append("<c t=\"inlineStr\"><is><t>").append(cell).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(sheet.append("</sheetData></worksheet>").toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private void pickToUpload(File file) {
        SBundle request = new SBundle("in_upload");
        // Marks the result as a file picked from another app, for the upload input.
        request.getBundle().putString("activityResultDocumentType", "SelectFromAnotherApp");
        giveResult(request, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aPickedSpreadsheetIsAddedToTheDataSource_anotherTypeOrAFileTheServerRefusesShowsWhy() throws Exception {
        openForm("{id: 'in_upload', type: 'FileUploadInput', title: 'Upload', controlType: 'BUTTON_TEXT', dataSourceId: 1" + FRAME);
        int before = server.server().rows(42, 1).size();

        pickToUpload(folder.newFile("rows.csv"));
        // A .csv file is refused with a toast asking for a spreadsheet.
        waitFor(() -> "The file format is invalid. Please use excel spreadsheet".equals(ShadowToast.getTextOfLatestToast()));

        pickToUpload(spreadsheet("short.xlsx", "name,price", "Mate,3"));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The file doesn't contain columns: "));
        // The toast lists the data source's columns missing from the header row: added, inStock,
        // store, photo and colors. The message has two spaces after the colon.
        assertEquals("The file doesn't contain columns:  added, inStock, store, photo, colors", ShadowToast.getTextOfLatestToast());

        pickToUpload(spreadsheet("products.xlsx", "name,price,added,inStock,store,photo,colors",
                "Mate,3,2024-04-01,true,,,green", "Rooibos,4.2,2024-04-02,false,,,red"));
        waitFor(() -> "Your file was uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> rows = server.server().rows(42, 1);
        // Both data rows are added after the rows the data source held before, in file order, so
        // the last row is Rooibos.
        assertEquals(before + 2, rows.size());
        assertEquals("Rooibos", rows.get(rows.size() - 1).get("name").getAsString());
        // The server's second received upload is expected to carry the file under its original
        // name.
        assertEquals("products.xlsx", server.server().received("upload").get(1).get("file"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWindowsMenuSharesOrClearsADrawingOnScreen_backAsksBeforeLeavingItsStrokes() throws Exception {
        openForm();
        // no control of the config shows a drawing pad: it is put on the window, whose menu then
        // takes its items
        Control drawing = Config.createGson().fromJson("{id: 'drawing', type: 'SnappiiButton', frame: {x: 0, y: 0, width: 300, height: 40}}", Control.class);
        SDrawView draw = SDrawView.createView(window, drawing);
        // The view is added to the window and the options menu is rebuilt, so that its share and
        // clear items come from the drawing view.
        window.addContentView(draw, new ViewGroup.LayoutParams(300, 40));
        window.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        long now = SystemClock.uptimeMillis();
        // One horizontal stroke from (20, 20) to (200, 20). Pixel (100, 20) lies on it and must
        // have the theme's foreground color, while (100, 35) lies off it and stays white.
        draw.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 20, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 20, 0));
        assertTrue(draw.hasChanges());

        Menu menu = ((Toolbar) window.findViewById(R.id.toolbar)).getMenu();
        // Menu item 1 shares the drawing. The share goes out as a chooser whose inner intent
        // carries the PNG as its stream.
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
        Intent chooser = shadowOf(window.getApplication()).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap png = BitmapFactory.decodeStream(window.getContentResolver().openInputStream(shared));
        assertEquals(300, png.getWidth());
        assertEquals(SnappiiApplication.getAppTheme().getForegroundColor(), png.getPixel(100, 20));
        assertEquals(Color.WHITE, png.getPixel(100, 35));

        // With unsaved strokes, back asks before leaving. Menu item 2 then clears the drawing, so
        // it has no changes left.
        window.onBackPressed();
        assertEquals("Do you really want to exit? All your data will be lost.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        menu.performIdentifierAction(menu.getItem(2).getItemId(), 0);
        assertFalse(draw.hasChanges());
    }

    @Test
    public void aTappedCodeInputStartsTheScannerWhoseCodeBecomesItsValueWithItsImage() throws Exception {
        FormView form = openForm("{id: 'in_code', type: 'CodeInput', qrCode: false, useFrontCamera: true" + FRAME);
        shadowOf(window.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        shadowOf(window.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scans = new IntentFilter(ScannerIntentBuilder.ACTION_SCAN);
        scans.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(window.getPackageManager()).addIntentFilterForActivity(scanner, scans);
        find(form, SCodeInputView.class).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult scan = shadowOf(window).getNextStartedActivityForResult();
        // With `qrCode` false the scanner is started in one-dimensional mode. With
        // `useFrontCamera` true it is asked for camera 1.
        assertEquals("ONE_D_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        assertEquals(1, scan.intent.getIntExtra("SCAN_CAMERA_ID", 0));

        controller.pause();
        shadowOf(window).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        controller.resume();
        // The value is set after the result is handled, possibly later, so the test waits until it
        // is non-empty.
        waitFor(() -> !formValue("in_code").isEmpty());
        SCodeValue value = (SCodeValue) formValue("in_code");
        assertEquals("4006381333931", value.getTextValue());
        assertFalse(value.isQrCode());
        // Besides the scanned text, the value holds an image of the code at its path, which must
        // decode as a bitmap.
        assertNotNull(BitmapFactory.decodeFile(value.getPath()));
    }

    @Test
    public void aPdfFormsOverlaysFollowItsInputsValuesAndState() throws Exception {
        FormView form = openPdfForm("{id: 'in_ok', type: 'BooleanInput'" + FRAME,
                "{id: 'in_audio', type: 'AudioInput', frame: {x: 10, y: 100, width: 300, height: 80}}",
                "{id: 'in_note', type: 'TextInput', name: 'Note', frame: {x: 10, y: 190, width: 300, height: 40}}",
                "{id: 'mc_size', type: 'MultipleChoiceList', options: ['S', 'M'], viewingFormula: {formula: '<Note> <> \"\"'},"
                        + " frame: {x: 10, y: 240, width: 300, height: 40}}");
        PdfFormOverlays overlays = form.getPdfOverlays();
        CheckboxPdfOverlay agree = (CheckboxPdfOverlay) overlays.getOverlay("in_ok");
        // The checkbox overlay's value follows the box: false before the click, true after it.
        assertFalse(agree.getValue());
        find(form, CheckBox.class).performClick();
        assertTrue(agree.getValue());

        ImagePdfOverlay recording = (ImagePdfOverlay) overlays.getOverlay("in_audio");
        // The audio overlay has no description until a recording is the input's value.
        assertEquals("", recording.getDescription());
        giveResult(new SBundle("in_audio"), new Intent().setData(Uri.fromFile(folder.newFile("rec.m4a"))));
        assertEquals("Linked audio file", recording.getDescription());

        // the list's overlay shows and hides with it, as its formula says
        PdfOverlay<?> sizes = overlays.getOverlay("mc_size");
        // The list's viewing formula reads Note, which starts empty, so its overlay is hidden.
        // Typing into the only `EditText`, the Note input, makes it visible.
        waitFor(() -> !sizes.isVisible());
        find(form, EditText.class).setText("Tall");
        waitFor(sizes::isVisible);
    }

    @Test
    public void anEmptyImageInputsOverlayShowsTheInputsIcon() throws Exception {
        FormView form = openPdfForm("{id: 'in_photo', type: 'PhotoInput'" + FRAME);
        String icon = ((ImagePdfOverlay) form.getPdfOverlays().getOverlay("in_photo")).getValue();
        int id = Integer.parseInt(icon.substring("drawable://".length()));
        assertEquals("drawable", window.getResources().getResourceTypeName(id));
        assertEquals(iconOf(find(form, SImageInputView.class)), id);
    }

    @Test
    public void aPdfFormsMappedInputsReachItsDataSourceOnSubmit() throws Exception {
        FormView tab = openForm("{id: 'pdf_stock', type: 'PdfFormControl', title: 'Stock', actions: [{type: 'dataSource', dataSourceId: 1}],"
                + " pdfFormDataMappings: {m: {inputFieldId: 'in_ok', fieldId: 'inStock'}, d: {inputFieldId: 'in_draw', fieldId: 'photo'}},"
                + " controls: [{id: 'in_ok', type: 'BooleanInput'" + FRAME + ", {id: 'in_draw', type: 'DrawingInput', frame: {x: 10, y: 150, width: 300, height: 80}}"
                + ", {id: 'btn_send', type: 'SubmitButton', title: 'Send', controlType: 'BUTTON_TEXT', frame: {x: 10, y: 100, width: 300, height: 40}}]" + FRAME);
        tab.getChildAt(tab.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
        FormView form = StartApp.form(window);
        find(form, CheckBox.class).performClick();
        find(form, SImageInputView.class).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        View pad = ((ViewGroup) shadowOf(page).getView()).getChildAt(0);
        // Draws a stroke on the pad in the drawing dialog and confirms it, so the drawing input
        // has a value to upload.
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 30, 0));
        page.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        find(form, SCustomButtonView.class).performClick();
        // the checked box's PDF field fills the data source's field that it is mapped to, the
        // drawing's field the address of its upload
        waitFor(() -> server.server().rows(42, 1).size() == 4);
        assertEquals("true", server.server().rows(42, 1).get(3).get("inStock").getAsString());
        assertTrue(server.server().rows(42, 1).get(3).get("photo").getAsString().startsWith(server.server().getUrl() + "/files/"));
    }

    @Test
    public void aRadioButtonsOverlayTakesItsCheckAndState() throws Exception {
        openForm();
        SRadioInputView radio = new SRadioInputView(window);
        radio.setValue(new SBooleanValue());
        RadioPdfOverlay choice = new RadioPdfOverlay("choice", 0, new RectF(10, 35, 30, 55));
        find(radio, RadioButton.class).performClick();
        radio.setViewEnabled(false);
        // The binder copies the radio view's checked and enabled states to the overlay when
        // synced.
        new SRadioInputViewPdfOverlayBinder(radio, choice).syncOverlay();
        assertTrue(choice.getValue());
        assertFalse(choice.isEnabled());
    }
}
