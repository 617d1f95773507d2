/*
 * Runs whole card jobs end to end. Before each test, a Bluetooth card reader holding a
 * DesfireCardStandIn card in its contact slot is put in range, a configuration server is started,
 * form features are switched on, and the activity is connected. Tests issue a blank card by
 * filling and saving the form, then read it back. They also cover the contactless slot, the
 * new-card switch, fingerprint registration and matching, card identity and key checks, balance
 * limits, and re-authentication within one session. Helpers poll the status text and AppState,
 * because the jobs finish asynchronously.
 */
package com.sccs.smartcard;

import static com.sccs.smartcard.Screens.click;
import static com.sccs.smartcard.Screens.connected;
import static com.sccs.smartcard.Screens.text;
import static com.sccs.smartcard.Screens.type;
import static com.sccs.smartcard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import app.bluetooth.DeviceScanReceiver;
import app.bluetooth3.ConnectionManager;
import app.card.CardSession;
import app.card.DesfireSession;
import app.card.FileId;
import app.card.FileSettings;
import app.store.PreferenceStore;
import app.task.AppState;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.BluetoothRange;
import stubs.CardReaderStandIn;
import stubs.ConfigServerStandIn;
import stubs.DesfireCardStandIn;
import stubs.FingerprintReaderStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest {

    private CardReaderStandIn reader;
    private DesfireCardStandIn card;
    private ConfigServerStandIn server;
    private MainActivity activity;
    private View screen;

    @Before
    public void setUp() throws Exception {
        reader = new CardReaderStandIn("00:1B:35:12:34:56", "CardReader");
        card = new DesfireCardStandIn(new byte[]{0x04, 0x52, 0x61, 0x7A, 0x11, 0x2F, (byte) 0x80});
        // Tests move the card between readers and slots by assigning the slots array; the card
        // field always keeps the first card.
        reader.slots[CardReaderStandIn.CONTACT] = card;
        BluetoothRange.add(reader);
        server = new ConfigServerStandIn().start();
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Every feature the jobs use is switched on before connected() starts the activity, so the
        // home screen is built with all of them.
        for (String name : new String[]{"bnewcard", "bsavepersonalinfo", "bfirstname", "blastname", "bpin", "bbalance1",
                "btakepicture", "bfingerprint"}) {
            prefs.putBoolean(name, true);
        }
        activity = connected();
        // The key lives in static AppState fields that tearDown does not reset, so every setUp
        // sets it again.
        AppState.secretKey = new byte[]{0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, (byte) 0x87, 0x18, 0x29, 0x3A, 0x4B, 0x5C, 0x6D, 0x7E, (byte) 0x8F};
        AppState.secretKeySet = true;
        screen = activity.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // Disconnecting, emptying the range and stopping the server keep Bluetooth and server
        // state from leaking into the next test.
        ConnectionManager.disconnect();
        BluetoothRange.clear();
        server.stop();
    }

    private void status(String expected) {
        waitFor(() -> expected.equals(text(screen, R.id.txtStatus)));
    }

    /** Reads the card; a blank card only says so, a card with the application fills the form. */
    private void read(int button) {
        click(screen, button);
        waitFor(() -> AppState.cardLoaded || !text(screen, R.id.txtStatus).isEmpty());
    }

    /** Saves the form and waits for the status the save ends with and for the card session to end. */
    private void save(String expected) {
        // The status is cleared after pending work settles, so status(expected) cannot match text
        // left by an earlier job.
        Screens.idle();
        type(screen, R.id.txtStatus, "");
        click(screen, R.id.btnSaveCard);
        status(expected);
        // Waiting for the session to end keeps the next job from starting while this one still
        // holds the card.
        waitFor(() -> AppState.cardSession == null);
    }

    /** Reads a card without the application, then waits for the card session to end. */
    private void readBlank() {
        read(R.id.btnReadCard);
        status("Reading finished.");
        waitFor(() -> AppState.cardSession == null);
    }

    /** Reads the blank card, fills the form and a photo, and saves it to the card. */
    private void issueCard() {
        readBlank();
        type(screen, R.id.txtFirstName, "Ada");
        type(screen, R.id.txtLastName, "Lovelace");
        type(screen, R.id.txtPin, "123456");
        type(screen, R.id.txtRePin, "123456");
        click(screen, R.id.btnTakePicture);
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        // The photo is returned as the camera result so the saved card holds an avatar for a later
        // read to show.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", photo));
        save("Data saved.");
    }

    @Test
    public void savingABlankCardInstallsTheApplicationAndReadingBringsTheFormBack() {
        issueCard();
        // The reader's own display ends with the same message as the app's status.
        assertEquals("Data saved.", reader.display);

        read(R.id.btnReadCard);
        waitFor(() -> AppState.cardLoaded && "Ada".equals(text(screen, R.id.txtFirstName)));
        assertEquals("Lovelace", text(screen, R.id.txtLastName));
        assertEquals("123456", text(screen, R.id.txtPin));
        assertNotNull(((ImageView) screen.findViewById(R.id.ivAvatar)).getDrawable());
    }

    @Test
    public void theContactlessSlotReadsTheCard() {
        issueCard();
        reader.slots[CardReaderStandIn.CONTACT] = null;
        // The same card object is moved, so what was written to it stays and only the slot
        // changes.
        reader.slots[CardReaderStandIn.CONTACTLESS] = card;
        read(R.id.btnReadCardCL);
        waitFor(() -> AppState.cardLoaded && "Ada".equals(text(screen, R.id.txtFirstName)));
        assertEquals(3, AppState.cardSlot);
    }

    @Test
    public void aBlankCardIsNotInstalledWhenNewCardsAreNotAllowed() {
        // The switch is turned off on the running activity, and MENU_CARD reopens the card screen
        // so the new setting is used.
        new PreferenceStore(activity).putBoolean("bnewcard", false);
        Screens.menu(activity, MainActivity.MENU_CARD);
        readBlank();
        type(screen, R.id.txtFirstName, "Ada");
        // With the switch off, the save is refused, and the next read still finds no application
        // on the card.
        save("New card not allowed");
        readBlank();
        assertFalse(AppState.cardLoaded);
    }

    @Test
    public void registeredFingerprintsAreSavedAndVerifiedBeforeTheCardIsShown() {
        FingerprintReaderStandIn fingerprintReader = new FingerprintReaderStandIn("00:0E:0B:00:00:01", "Fingerprint");
        BluetoothRange.add(fingerprintReader);
        Screens.menu(activity, MainActivity.MENU_FPR);
        AlertDialog list = Screens.deviceList();
        // Both readers are in range, so the scan finds two devices in either order, and the index
        // is picked by name.
        waitFor(() -> DeviceScanReceiver.foundDevices.size() == 2);
        shadowOf(list).clickOnItem(DeviceScanReceiver.foundDevices.get(0).name.equals("Fingerprint") ? 0 : 1);
        list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> AppState.fprConnected);

        issueCard();
        read(R.id.btnReadCard);
        waitFor(() -> AppState.cardLoaded);
        click(screen, R.id.btnTakeFingerprint);
        View dialog = activity.getHomeFragment().fingerprintDialogView;
        // The finger field sets which print the reader returns next, so two different prints get
        // registered.
        fingerprintReader.finger = "right thumb";
        click(dialog, R.id.btnReg1);
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.ivFP1)).getDrawable() != null);
        fingerprintReader.finger = "right index";
        click(dialog, R.id.btnReg2);
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.ivFP2)).getDrawable() != null);
        assertEquals("100 %", text(dialog, R.id.txtMessage));
        click(dialog, R.id.btnCancel);
        save("Data saved.");
        assertFalse(AppState.fingerprintPending);

        // An unregistered finger fails to match and the card stays unloaded until a registered one
        // is given.
        fingerprintReader.finger = "left thumb";
        click(screen, R.id.btnReadCard);
        // Reading a card with saved prints opens the verification dialog before anything loads.
        waitFor(() -> activity.getHomeFragment().fingerprintDialogView != null);
        View verify = activity.getHomeFragment().fingerprintDialogView;
        click(verify, R.id.btnVerify);
        waitFor(() -> activity.getString(R.string.fpr_no_match).equals(text(verify, R.id.txtError)));
        assertFalse(AppState.cardLoaded);
        fingerprintReader.finger = "right index";
        click(verify, R.id.btnVerify);
        waitFor(() -> AppState.cardLoaded && "Ada".equals(text(screen, R.id.txtFirstName)));
    }

    @Test
    public void aCardIsOnlySavedOverWhenItIsTheOneReadAndOnlyReadWithItsKey() {
        issueCard();
        // A second card built from other bytes is issued, so the form now holds that card's data.
        DesfireCardStandIn other = new DesfireCardStandIn(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        reader.slots[CardReaderStandIn.CONTACT] = other;
        issueCard();
        reader.slots[CardReaderStandIn.CONTACT] = card;
        type(screen, R.id.txtLastName, "Byron");
        // Saving edits read from the other card onto the first one is refused as a different card.
        click(screen, R.id.btnSaveCard);
        waitFor(() -> text(screen, R.id.txtShowResult).equals("This is different card."));

        // A key other than the one the cards were written with makes the read fail as an invalid
        // card.
        AppState.secretKey = new byte[16];
        Arrays.fill(AppState.secretKey, (byte) 0x42);
        click(screen, R.id.btnReadCard);
        waitFor(() -> text(screen, R.id.txtShowResult).equals("Error: " + activity.getString(R.string.invalid_card)));
        assertFalse(AppState.cardLoaded);
    }

    /**
     * Only the amount is typed; the tax rate is left as the dialog sets it.
     */
    private void balance(int button, String amount) {
        click(screen, button);
        View dialog = activity.getHomeFragment().balanceDialogView;
        type(dialog, R.id.txtAmount, amount);
        click(dialog, R.id.btnOK);
    }

    @Test
    public void balancesAddAndSubtractOnTheCard() {
        issueCard();
        balance(R.id.btnBalance1, "10");
        waitFor(() -> "10".equals(text(screen, R.id.txtBalance1)));
        balance(R.id.btnSubtractBalance1, "4");
        waitFor(() -> "6".equals(text(screen, R.id.txtBalance1)));
        // 10 - 4 = 6; subtracting 7 from 6 is refused, and the balance stays 6.
        balance(R.id.btnSubtractBalance1, "7");
        waitFor(() -> text(screen, R.id.txtShowResult).contains("There is not sufficient balance"));
        assertEquals("6", text(screen, R.id.txtBalance1));
        // 6 + 95 = 101 would cross the limit of 100.0, so the add is refused and 6 remains.
        balance(R.id.btnBalance1, "95");
        waitFor(() -> text(screen, R.id.txtShowResult).contains("crossing the maximum allowed limit 100.0"));
        assertEquals("6", text(screen, R.id.txtBalance1));
    }

    /** A session authenticates again after a select and after a failed authentication. */
    @Test
    public void theCardSessionAuthenticatesAgainAfterASelectOrAFailure() throws Exception {
        FileSettings pin = activity.findFileEntry(FileId.PIN.name());
        // The job runs on a worker thread through Screens.onWorker, and its result is handed back
        // to the test thread.
        byte[] read = Screens.onWorker(() -> {
            MainActivity.readCard(activity, (byte) CardReaderStandIn.CONTACT);
            CardSession session = AppState.cardSession;
            session.createFiles(AppState.fileTable, AppState.defaultKey);
            session.loadCardInfo();
            session.readFile(pin.fileNo);
            try {
                ((DesfireSession) session).authenticate(AppState.cardKeys.appId, new byte[16], (byte) 0, false);
                throw new AssertionError("a wrong key authenticated");
            } catch (Exception expected) {
                // The read must still succeed after the failure, so the session authenticates
                // again by itself.
                return session.readFile(pin.fileNo);
            }
        });
        // A full read gives recordCount records of recordSize bytes; for example, 2 records of 8
        // bytes give 16 bytes.
        assertEquals(pin.recordCount * pin.recordSize, read.length);
    }
}
