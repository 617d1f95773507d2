/*
 * Drives MainActivity's settings screen under Robolectric. Each test starts the activity, logs in
 * as settings_admin through the settings menu, then types into fields and presses buttons, and
 * checks toasts, view visibility and stored values. A second start() shows what the app reads back
 * into AppState at launch. Export, import and logo loading run through activity results: the test
 * takes the intent the activity started and hands a result back, as the picker or gallery would.
 */
package com.sccs.smartcard;

import static com.sccs.smartcard.Screens.click;
import static com.sccs.smartcard.Screens.menu;
import static com.sccs.smartcard.Screens.start;
import static com.sccs.smartcard.Screens.text;
import static com.sccs.smartcard.Screens.toast;
import static com.sccs.smartcard.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import app.card.CardCrypto;
import app.store.PreferenceStore;
import app.task.AppState;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    /**
     * Opens the settings menu and submits the login form with the given password. It returns the
     * window's decor view, so later lookups by id find fields on whichever layout is showing,
     * including after a failed login.
     */
    private static View settings(MainActivity activity, String password) {
        menu(activity, MainActivity.MENU_SETTINGS);
        View screen = activity.getWindow().getDecorView();
        type(screen, R.id.txtUser, "settings_admin");
        type(screen, R.id.txtPassword, password);
        click(screen, R.id.btnLogin);
        return screen;
    }

    /** Hands the result back as the file picker returns a chosen path. */
    private static void pick(MainActivity activity, File path) {
        // Takes the next intent the activity started for a result. Call it right after the click
        // that opens the picker, or an older pending request would be answered instead.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        pick(activity, request, path);
    }

    private static void pick(MainActivity activity, Intent request, File path) {
        // Fails unless the request targets the file picker, so a button that launches something
        // else is caught before any result is delivered.
        assertEquals(FilePickerActivity.class.getName(), request.getComponent().getClassName());
        // The authority must match the app's declared FileProvider. getUriForFile throws if the
        // file lies outside the paths that provider shares.
        Uri uri = FileProvider.getUriForFile(activity, "com.sccs.smartcard.provider", path);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.idle();
    }

    @Test
    public void loginOpensTheSettingsOnlyForTheAdmin() {
        MainActivity activity = start();
        // A wrong password must show the error toast and keep the settings layout hidden. The same
        // form then accepts the right password without reopening the menu.
        View screen = settings(activity, "wrong");
        assertEquals("The username or password is incorrect.", toast());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_setting).getVisibility());
        type(screen, R.id.txtPassword, "PASSWORD_PLACEHOLDER");
        click(screen, R.id.btnLogin);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_setting).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_login).getVisibility());
    }

    @Test
    public void savedSettingsShapeTheCardScreenAndTheKeyIsReadAtTheNextStart() {
        MainActivity activity = start();
        View screen = settings(activity, "PASSWORD_PLACEHOLDER");
        type(screen, R.id.txtFirstName, "Given name:");
        ((Switch) screen.findViewById(R.id.swFirstName)).setChecked(true);
        type(screen, R.id.txtSoftwareTitle, "Member cards");
        type(screen, R.id.txtSecretKey, KEY);
        click(screen, R.id.btnSave);
        assertEquals("Successfully saved.", toast());

        menu(activity, MainActivity.MENU_CARD);
        assertEquals("Given name:", text(screen, R.id.lblFirstName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_firstname).getVisibility());
        assertEquals("Member cards", activity.getTitle().toString());

        // A fresh start must load the saved key into AppState. Its 16 bytes, printed back as hex,
        // must equal the 32 digits typed above.
        start();
        assertTrue(AppState.secretKeySet);
        assertEquals(KEY, CardCrypto.bytesToHex(AppState.secretKey));
    }

    @Test
    public void aKeyWhoseSignatureStartsWithZeroIsReadAtTheNextStart() {
        MainActivity activity = start();
        View screen = settings(activity, "PASSWORD_PLACEHOLDER");
        type(screen, R.id.txtSecretKey, "00000000000000000000000000000000");
        click(screen, R.id.btnSave);
        assertEquals("Successfully saved.", toast());
        start();
        assertTrue(AppState.secretKeySet);
        assertEquals("00000000000000000000000000000000", CardCrypto.bytesToHex(AppState.secretKey));
    }

    @Test
    public void aKeyOfAnotherLengthIsRefused() {
        MainActivity activity = start();
        View screen = settings(activity, "PASSWORD_PLACEHOLDER");
        // Ten hex digits give 5 bytes rather than the 16 of KEY, so the save must be refused with
        // the key_len_short text and leave no key set.
        type(screen, R.id.txtSecretKey, "0011223344");
        click(screen, R.id.btnSave);
        assertEquals(activity.getString(R.string.key_len_short), toast());
        assertFalse(AppState.secretKeySet);
    }

    @Test
    public void exportWritesConfigDatAndImportBringsItBack() throws Exception {
        MainActivity activity = start();
        View screen = settings(activity, "PASSWORD_PLACEHOLDER");
        type(screen, R.id.txtFirstName, "Given name:");
        type(screen, R.id.txtRePin, "Again:");
        type(screen, R.id.txtSecretKey, KEY);
        click(screen, R.id.btnExport);

        // The export request is really launched in FilePickerActivity, with storage permissions
        // granted first, to show the picker opens and stays open. The result is then delivered
        // through pick as usual.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
        assertFalse(picker.isFinishing());

        File folder = Files.createTempDirectory("export").toFile();
        pick(activity, request, folder);
        assertEquals("Config file was exported successfully.", toast());
        // Export writes config.dat into the chosen folder as JSON, with each setting stored as an
        // object holding a value field.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(folder, "config.dat").toPath())));
        assertEquals("Given name:", config.getJSONObject("firstname").getString("value"));
        // The key is not written as typed: its value in the file is 40 characters long, against
        // the 32 of KEY.
        assertEquals(40, config.getJSONObject("k1").getString("value").length());

        // Clearing the fields first proves that the values checked after the import come from the
        // file.
        type(screen, R.id.txtFirstName, "");
        type(screen, R.id.txtRePin, "");
        type(screen, R.id.txtSecretKey, "");
        click(screen, R.id.btnImport);
        pick(activity, new File(folder, "config.dat"));
        assertEquals("Imported successfully.", toast());
        assertEquals("Given name:", text(screen, R.id.txtFirstName));
        assertEquals("Again:", text(screen, R.id.txtRePin));
        assertEquals(KEY, text(screen, R.id.txtSecretKey));

        // The store is read only after Save, so this checks that imported values persist through
        // the normal save path.
        click(screen, R.id.btnSave);
        assertEquals("Given name:", new PreferenceStore(activity).getString("firstname"));
    }

    @Test
    public void aCancelledPickAndABadConfigFileAreReported() throws Exception {
        MainActivity activity = start();
        View screen = settings(activity, "PASSWORD_PLACEHOLDER");
        click(screen, R.id.btnExport);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result carries no data intent, and the app must report it with a toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("You haven't picked file.", toast());

        File bad = File.createTempFile("config", ".dat");
        // Content that does not parse as a config must make the import report failure.
        Files.write(bad.toPath(), "not a config".getBytes());
        click(screen, R.id.btnImport);
        pick(activity, bad);
        assertEquals("File import failed.", toast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadLogoShowsTheChosenPicture() {
        MainActivity activity = start();
        View screen = settings(activity, "PASSWORD_PLACEHOLDER");
        click(screen, R.id.btnLoadLogo);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is encoded and handed to Screens.pickContent as the gallery's answer,
        // under a content URI.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Screens.pickContent(activity, request, "content://media/external/images/media/7", png.toByteArray());
        assertNotNull(((ImageView) screen.findViewById(R.id.ivLogo)).getDrawable());

        click(screen, R.id.btnLoadLogo);
        // Bytes that are not an image must fail to load and raise the generic error toast.
        Screens.pickContent(activity, shadowOf(activity).getNextStartedActivityForResult().intent,
                "content://media/external/images/media/8", "not a picture".getBytes());
        assertEquals("Something went wrong", toast());
    }
}
