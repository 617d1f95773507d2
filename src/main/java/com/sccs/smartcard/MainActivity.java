/*
 * Main screen of the smart card app. It swaps the card, settings and contact fragments, drives the
 * card reader through DeviceManager and the fingerprint reader through the bound
 * BluetoothLeService. onCreate fills AppState with the keys, the application id and the file table
 * before any card work can start. Worker threads started from the menu or from the device list
 * call the static helpers, which post their UI work to the main thread. Card reader events arrive
 * in handleUiMessage through uiHandler, and fingerprint link events and replies arrive in
 * handleFingerprintMessage through fprHandler. The scanForFpr flag decides which reader a chosen
 * device goes to.
 */
package com.sccs.smartcard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.bluetooth.DeviceListDialog;
import app.bluetooth.DeviceScanReceiver;
import app.bluetooth.HandlerHolder;
import app.bluetooth.KeyStoreHelper;
import app.card.ApduTransceiver;
import app.card.AuthConfig;
import app.card.CardCrypto;
import app.card.CardKeys;
import app.card.DesfireSession;
import app.card.FileId;
import app.card.FileSettings;
import app.card.ui.CardHomeFragment;
import app.card.ui.ContactFragment;
import app.card.ui.SettingsFragment;
import app.device.DeviceManager;
import app.fingerprint.PixelBuffer;
import app.fingerprint.ResponseData;
import app.fingerprint.ResponseHeader;
import app.store.PreferenceStore;
import app.task.AppState;
import app.task.CardConnectThread;
import app.task.CardSelectThread;
import app.task.CancelLocationListener;
import app.task.EnableLocationListener;
import app.task.FprConnectThread;
import app.task.FprSelectThread;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * Hosts the card, settings and contact screens and owns the card reader and fingerprint reader
 * connections. Worker threads call the static helpers; their UI work is posted to the main thread.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /** The key that wraps the user's card key for storage and export. */
    private static final byte[] SESSION_KEY = {
            0x5F, 0x57, 0x5F, 0x77, 0x1C, 0x34, 0x5C, 0x63, 0x29, 0x6D, 0x15, 0x07, 0x3E, 0x35, 0x5D, 0x74};
    /** The card application's id. */
    private static final byte[] APPLICATION_ID = {0x53, 0x43, 0x01};
    /** Fingerprint reader requests: command 0xD0, sub-command 1 enroll, 2 verify (as CardHomeFragment sends it). */
    private static final byte FPR_COMMAND = (byte) 0xD0, FPR_ENROLL = 1, FPR_VERIFY = 2;
    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    static final int MENU_CARD = 1, MENU_SETTINGS = 2, MENU_CONTACT = 3, MENU_READER = 4, MENU_FPR = 5;

    public Handler uiHandler;
    public Handler fprHandler;
    /**
     * Holds two fingerprint templates side by side: slot 1 in bytes 0-255 and slot 2 in bytes
     * 256-511. Its length also sizes the FingerPrint file in the file table.
     */
    public byte[] fingerBuffer = new byte[512];
    public BluetoothLeService bleService;
    public boolean bleServiceReady;
    public boolean fprConnecting;
    public String fprAddress;
    public boolean readerConnecting;
    /**
     * Set from the connect result message. Cleared when the reader's address drops its link or
     * pollReaderStatus finds the reader closed.
     */
    public boolean readerConnected;
    public boolean readerInitialized;
    public String readerAddress;
    public DeviceManager readerSdk;
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private CardHomeFragment homeFragment;
    private DeviceListDialog deviceListDialog;
    private DeviceScanReceiver scanReceiver;
    /** Whether the running scan looks for the fingerprint reader rather than the card reader. */
    private boolean scanForFpr;
    /** The template slot (1 or 2) of the running enrollment. */
    private int enrollSlot = 1;

    /**
     * Keeps the bound BluetoothLeService for enrollFingerprint. bleService is null until the
     * binding completes and again after the service goes away.
     */
    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only this service's own binder is accepted; any other binder leaves bleService
            // unchanged.
            if (service instanceof BluetoothLeService.LocalBinder) {
                bleService = ((BluetoothLeService.LocalBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            bleServiceReady = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The key pair is made before loadStoredKey, which decrypts the stored key through
        // KeyStoreHelper.
        KeyStoreHelper.ensureKeyPair(this);
        AppState.sessionKey = SESSION_KEY;
        loadStoredKey();
        // cardKeys starts fresh here; readCard later copies the user key into its keyD and keyE
        // before each session.
        AppState.cardKeys = new CardKeys();
        AppState.cardKeys.appId = APPLICATION_ID;
        AppState.defaultKey = new byte[16];
        // The FingerPrint file is sized to fingerBuffer, so both templates fit in one file.
        AppState.fileTable = buildFileTable(fingerBuffer.length);

        // Both handlers run on the main looper, so their message handlers can touch views
        // directly.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
        fprHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleFingerprintMessage(msg);
            }
        };
        readerSdk = new DeviceManager(this);
        // Reader SDK events go to uiHandler and so reach handleUiMessage.
        readerSdk.listener = new HandlerHolder(uiHandler);
        // BIND_AUTO_CREATE starts the service if needed; bleService is filled in later by
        // bleConnection.
        bindService(new Intent(this, BluetoothLeService.class), bleConnection, Context.BIND_AUTO_CREATE);

        // On a restore the fragment manager brings back the shown fragment, so none is added.
        // homeFragment then stays null until the card menu item is chosen.
        if (savedInstanceState == null) {
            homeFragment = new CardHomeFragment();
            showFragment(homeFragment);
        }
    }

    @Override
    protected void onDestroy() {
        // Binding and receiver registration are undone here. scanReceiver is only non-null if a
        // scan was ever started.
        unbindService(bleConnection);
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
        super.onDestroy();
    }

    /** Reads the key saved by the settings screen ("k1": RSA-encrypted wrapped key) back into AppState. */
    private void loadStoredKey() {
        String stored = new PreferenceStore(this).getString("k1");
        // An empty value means no key was saved, and the user key stays unset.
        if (stored.isEmpty()) {
            return;
        }
        try {
            // Decrypting gives the wrapped key bytes; unwrapUserKey takes them as hex text.
            byte[] wrapped = KeyStoreHelper.decrypt(Base64.decode(stored, Base64.DEFAULT));
            AppState.secretKey = CardCrypto.unwrapUserKey(CardCrypto.bytesToHex(wrapped));
            AppState.secretKeySet = true;
        } catch (Exception e) {
            // A key that fails to decode, decrypt or unwrap is only logged, and secretKeySet is
            // left as it was.
            Log.w(TAG, "stored key unreadable: " + e.getMessage());
        }
    }

    /** One file per FileId, numbered by its code. */
    private static FileSettings[] buildFileTable(int fingerprintSize) {
        FileId[] ids = FileId.values();
        FileSettings[] table = new FileSettings[ids.length];
        for (int i = 0; i < ids.length; i++) {
            FileSettings file = new FileSettings();
            file.fileNo = ids[i].code;
            file.name = ids[i].name();
            // Sizes are bytes per record. Text1 gives 21 records of 32 bytes (672 bytes), and
            // Text2 gives 2 of 64 (128 bytes). Entries with no recordCount set keep the
            // FileSettings default.
            switch (ids[i]) {
                case CardInfo: file.recordSize = 5; break;
                case PIN: file.recordSize = 6; break;
                case Text1: file.recordSize = 32; file.recordCount = 21; break;
                case Text2: file.recordSize = 64; file.recordCount = 2; break;
                case FingerPrint: file.recordSize = fingerprintSize; break;
                case Photo: file.recordSize = 4096; break;
                // Any other FileId gets 16-byte records.
                default: file.recordSize = 16; break;
            }
            table[i] = file;
        }
        return table;
    }

    public void showFragment(Fragment fragment) {
        // replace drops whatever fragment was in the container; the commit runs asynchronously.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public CardHomeFragment getHomeFragment() {
        return homeFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CARD, Menu.NONE, R.string.menu_card);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menu_settings);
        menu.add(Menu.NONE, MENU_CONTACT, Menu.NONE, R.string.menu_contact);
        menu.add(Menu.NONE, MENU_READER, Menu.NONE, R.string.menu_connect_reader);
        menu.add(Menu.NONE, MENU_FPR, Menu.NONE, R.string.menu_connect_fpr);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CARD:
                // A new fragment each time keeps homeFragment pointing at the one on screen.
                homeFragment = new CardHomeFragment();
                showFragment(homeFragment);
                return true;
            case MENU_SETTINGS:
                showFragment(new SettingsFragment());
                return true;
            case MENU_CONTACT:
                showFragment(new ContactFragment());
                return true;
            case MENU_READER:
                // The flag is set before the thread starts so that the device chosen later
                // (message 99) goes to the right reader.
                scanForFpr = false;
                new CardConnectThread(this).start();
                return true;
            case MENU_FPR:
                scanForFpr = true;
                new FprConnectThread(this).start();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleUiMessage(Message msg) {
        // Read once so every case sees the same fragment. Cases that touch the card screen skip
        // their work when none has been made.
        CardHomeFragment home = homeFragment;
        switch (msg.what) {
            case 1:
                if (home != null) home.showFingerprintDialog(false);
                break;
            case 31:
                int result = (Integer) msg.obj;
                // The connect result is a string resource, and only the success string marks the
                // reader connected; any other result is still shown to the user.
                readerConnected = result == R.string.connected_device_success;
                showResultMessage(this, result);
                break;
            case 32:
                if (home != null) home.statusText.setText((String) msg.obj);
                break;
            case 95:
                showResultMessage(this, R.string.no_device_selected);
                break;
            case 97:
                // The list is redrawn only while a device list dialog is showing.
                if (deviceListDialog != null && deviceListDialog.dialog != null) {
                    deviceListDialog.showDeviceList(this, getString(scanTitle()));
                }
                break;
            case 99:
                BluetoothDevice chosen = (BluetoothDevice) msg.obj;
                // The scan's purpose, set from the menu, decides which address is filled and which
                // select thread starts.
                if (scanForFpr) {
                    fprAddress = chosen.getAddress();
                    new FprSelectThread(this).start();
                } else {
                    readerAddress = chosen.getAddress();
                    new CardSelectThread(this).start();
                }
                break;
            case 100:
                BluetoothDevice gone = (BluetoothDevice) msg.obj;
                // Only a disconnect of the card reader's own address clears readerConnected; other
                // devices are ignored.
                if (gone != null && gone.getAddress().equals(readerAddress)) {
                    readerConnected = false;
                }
                break;
            case 114:
                if (home != null) home.statusText.setText(R.string.app_installed);
                break;
            case 126:
                if (home != null) {
                    boolean enabled = (Boolean) msg.obj;
                    // arg1 is a balance row from 4 to 6, and subtracting 4 picks one of the three
                    // button pairs. For example, arg1 5 sets balance2Button and
                    // subtractBalance2Button.
                    int row = msg.arg1 - 4;
                    new Button[]{home.balance1Button, home.balance2Button, home.balance3Button}[row].setEnabled(enabled);
                    new Button[]{home.subtractBalance1Button, home.subtractBalance2Button, home.subtractBalance3Button}[row].setEnabled(enabled);
                }
                break;
            case 128:
                if (home != null) home.statusText.setText((Integer) msg.obj);
                break;
            case 132:
                if (home != null) {
                    // arg1 picks the balance input. With formatAmount, 12.5 shows as 12.5, 3.0 as
                    // 3 and 1.23456 as 1.235. The tag is set to the shown text.
                    EditText balance = home.balanceInputs[msg.arg1];
                    balance.setText(formatAmount(this, (Double) msg.obj));
                    balance.setTag(balance.getText().toString());
                }
                break;
            case 134:
                if (home != null) {
                    // Copies the current form values into the tags. The PIN is trimmed, matching
                    // the tag readCardData gives it.
                    home.saveInputTags(home.personalInputs);
                    home.saveInputTags(home.freeTextInputs);
                    home.pinInput.setTag(home.pinInput.getText().toString().trim());
                }
                break;
        }
    }

    private int scanTitle() {
        return scanForFpr ? R.string.scanning_fpr : R.string.scanning_device;
    }

    // ---- helpers called by the tasks and threads ----

    public void showSnackbar(final String text, final int duration) {
        // Callable from worker threads; the snackbar is built and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(findViewById(R.id.fragment_container), text, duration).show();
            }
        });
    }

    public void showToastRes(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showSnackbarResource(MainActivity a, int resId, int duration) {
        a.showSnackbar(a.getString(resId), duration);
    }

    public static void showResultMessage(MainActivity a, int resId) {
        // Result messages always use the long duration.
        a.showSnackbar(a.getString(resId), Snackbar.LENGTH_LONG);
    }

    /** Status text on the card screen. */
    public static void showErrorMessage(final MainActivity a, final String text) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when no card screen exists or its status view is not yet created.
                if (a.homeFragment != null && a.homeFragment.statusText != null) {
                    a.homeFragment.statusText.setText(text);
                }
            }
        });
    }

    /** Status text on the card screen and on the reader's display. */
    public static void showMessageWithLcd(MainActivity a, int resId) {
        String text = a.getString(resId);
        showErrorMessage(a, text);
        // The same text goes to the reader through the open reader session's confirmTransaction,
        // on the calling thread.
        a.readerSdk.session.confirmTransaction(text);
    }

    /** As showMessageWithLcd; the code is the result the message closes (-1: none). */
    public static void showMessageWithLcdCode(MainActivity a, int resId, int code) {
        showMessageWithLcd(a, resId);
    }

    public static void handleError(final MainActivity a, final Exception ex) {
        // The full stack trace goes to the log, while the card screen shows only the exception
        // message.
        Log.w(TAG, "card operation failed", ex);
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (a.homeFragment != null) {
                    a.homeFragment.showResult(ex.getMessage());
                }
            }
        });
    }

    /** Throws unless the card reader is connected. */
    public static void pollReaderStatus(MainActivity a) throws Exception {
        // A lost connection also clears readerConnected, so the flag follows the SDK's state.
        if (!a.readerSdk.isConnected()) {
            a.readerConnected = false;
            throw new Exception(a.getString(R.string.card_reader_not_open));
        }
    }

    /**
     * Selects the contact (2) or contactless (3) slot, opens a DESFire session on the card there
     * and reads the card's flag file when the application is present.
     */
    public static void readCard(MainActivity a, byte mode) throws Exception {
        // Mode 2 or 3 picks the slot. If the mode command is refused, this method throws before
        // any AppState field changes.
        if (!a.readerSdk.sendModeCommand(mode)) {
            throw new Exception(a.getString(R.string.card_comm_fail));
        }
        // The slot is remembered so that ejectCard only ends a session opened in the same slot.
        AppState.cardSlot = mode;
        // Keys D and E both take the user key loaded at start, and the session reads them through
        // cardKeys.
        AppState.cardKeys.keyD = AppState.secretKey;
        AppState.cardKeys.keyE = AppState.secretKey;
        DesfireSession session = new DesfireSession(a, new ApduTransceiver(a.readerSdk));
        session.keys = AppState.cardKeys;
        session.loadCardInfo();
        AppState.cardSession = session;
        // A fresh AuthConfig is stored even when the session is not authenticated or CardInfo has
        // no table entry; its flags then keep their defaults.
        AuthConfig state = new AuthConfig();
        FileSettings flagsFile = a.findFileEntry(FileId.CardInfo.name());
        if (session.authenticated && flagsFile != null) {
            // CardInfo holds five flag bytes in the order text, valid, PIN, fingerprint, photo.
            // Only the value 1 counts as set.
            byte[] flags = session.readFileRange(flagsFile.fileNo, 0, flagsFile.recordSize);
            state.hasText = flags[0] == 1;
            state.valid = flags[1] == 1;
            state.hasPin = flags[2] == 1;
            state.hasFingerprint = flags[3] == 1;
            state.hasPhoto = flags[4] == 1;
        }
        AppState.cardState = state;
    }

    /** Reads the form's files from the open card session into the card screen. */
    public static void readCardData(final MainActivity a) throws Exception {
        // All card reads happen here on the worker thread before any view is touched. The posted
        // Runnable only copies values that are already read.
        final String[] texts = readRecords(a, FileId.Text1);
        final String[] freeTexts = readRecords(a, FileId.Text2);
        FileSettings pinFile = a.findFileEntry(FileId.PIN.name());
        final String pin = pinFile == null ? "" : CardCrypto.bytesToTrimmedString(AppState.cardSession.readFile(pinFile.fileNo));
        FileSettings photoFile = a.findFileEntry(FileId.Photo.name());
        // The photo is read only when its file entry is enabled; otherwise the avatar is left as
        // it is.
        byte[] photo = photoFile != null && photoFile.enabled ? AppState.cardSession.readFile(photoFile.fileNo) : null;
        // decodeByteArray gives null for bytes it cannot decode, and the avatar then stays
        // unchanged.
        final Bitmap photoBitmap = photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        final String[] balances = new String[3];
        for (int i = 0; i < 3; i++) {
            // Balance files are found by the names Balance1 to Balance3. A name with no entry
            // gives an empty field.
            FileSettings balanceFile = findFile(a, "Balance" + (i + 1));
            balances[i] = balanceFile == null ? "" : CardCrypto.bytesToTrimmedString(
                    AppState.cardSession.readFileRange(balanceFile.fileNo, 0, balanceFile.recordSize));
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CardHomeFragment home = a.homeFragment;
                fill(home.personalInputs, texts);
                fill(home.freeTextInputs, freeTexts);
                fill(home.balanceInputs, balances);
                home.pinInput.setText(pin);
                home.rePinInput.setText(pin);
                home.pinInput.setTag(pin);
                if (photoBitmap != null) {
                    home.avatarImage.setImageBitmap(photoBitmap);
                }
                home.saveInputTags(home.personalInputs);
                home.saveInputTags(home.freeTextInputs);
                home.saveInputTags(home.balanceInputs);
            }
        });
        // Set only after every read above succeeded, so an exception leaves cardLoaded as it was.
        // The posted UI update may still be pending at this point.
        AppState.cardInfo = AppState.cardSession.cardInfo;
        AppState.cardLoaded = true;
    }

    private static String[] readRecords(MainActivity a, FileId id) throws Exception {
        FileSettings file = a.findFileEntry(id.name());
        // With no table entry, the result is an empty array, and fill then changes no inputs.
        if (file == null) {
            return new String[0];
        }
        byte[] data = AppState.cardSession.readFile(file.fileNo);
        // The file is cut into recordCount slices of recordSize bytes, each trimmed to text. For
        // Text1 that means bytes 0-31, 32-63 and so on, up to 21 strings.
        String[] records = new String[file.recordCount];
        for (int i = 0; i < records.length; i++) {
            records[i] = CardCrypto.bytesToTrimmedString(
                    Arrays.copyOfRange(data, i * file.recordSize, (i + 1) * file.recordSize));
        }
        return records;
    }

    private static void fill(EditText[] inputs, String[] values) {
        // Stops at the shorter array, so surplus values or inputs are left alone.
        for (int i = 0; i < inputs.length && i < values.length; i++) {
            inputs[i].setText(values[i]);
        }
    }

    /** Ends the card session on a worker thread. */
    public static void ejectCardAsync(final MainActivity a, final byte mode) {
        // Runs on a new thread, so the calling thread does not wait.
        new Thread() {
            @Override
            public void run() {
                a.ejectCard(mode);
            }
        }.start();
    }

    /** Ends the card session opened by readCard in the given slot. */
    public void ejectCard(byte mode) {
        // Only the session reference is dropped, and only when the slot matches the one readCard
        // last opened.
        if (AppState.cardSlot == mode) {
            AppState.cardSession = null;
        }
    }

    public static FileSettings findFile(MainActivity a, String name) {
        return a.findFileEntry(name);
    }

    /** The file table entry named by FileId.name(), or null. */
    public FileSettings findFileEntry(String name) {
        // Linear search by exact name; the first match wins.
        for (FileSettings file : AppState.fileTable) {
            if (file.name.equals(name)) {
                return file;
            }
        }
        return null;
    }

    /** Balance text with at most 3 decimals, which Double.parseDouble reads back. */
    public static String formatAmount(MainActivity a, double value) {
        // Locale.US keeps the dot as the decimal separator whatever the device locale, and the
        // pattern has no grouping, so 1234.5 stays 1234.5.
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Starts a Bluetooth scan and shows the device list; the chosen device (message 99) goes to
     * the card reader or the fingerprint reader, as the scan was started for. With location off,
     * asks to turn it on first.
     */
    public static void restartBluetoothScan(final MainActivity a) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocationManager location = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
                // With both GPS and network location off, a dialog asks the user, and no scan
                // starts from this call.
                if (!location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    new AlertDialog.Builder(a)
                            .setMessage(R.string.enable_gps)
                            .setPositiveButton(android.R.string.ok, new EnableLocationListener(a))
                            .setNegativeButton(android.R.string.cancel, new CancelLocationListener(a))
                            .show();
                    return;
                }
                // The receiver is registered once and then reused for later scans; onDestroy
                // unregisters it.
                if (a.scanReceiver == null) {
                    a.scanReceiver = new DeviceScanReceiver(a.uiHandler);
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    a.registerReceiver(a.scanReceiver, filter);
                }
                // The shared found lists are emptied, so the new dialog shows only devices from
                // this scan.
                DeviceScanReceiver.foundDevices.clear();
                DeviceScanReceiver.foundLabels.clear();
                // Cancelling first restarts discovery when one is already running.
                a.bluetoothAdapter.cancelDiscovery();
                a.bluetoothAdapter.startDiscovery();
                // A new dialog each time; message 97 redraws this one as it stays open.
                a.deviceListDialog = new DeviceListDialog(a.uiHandler);
                a.deviceListDialog.showDeviceList(a, a.getString(a.scanTitle()));
            }
        });
    }

    /**
     * Registers the finger on the fingerprint reader into template slot 1 or 2: command 0xD0,
     * sub-command 1, the slot as data. The reply fills that half of fingerBuffer.
     */
    public void enrollFingerprint(int slot) throws Exception {
        // Both the link flag set by MESSAGE_CONNECTED and the bound service are required.
        if (!AppState.fprConnected || bleService == null) {
            throw new Exception(getString(R.string.fpr_not_connected));
        }
        // The checksum is updated after command, sub-command and length are set, and before
        // toBytes, so it covers the final field values.
        ResponseHeader header = new ResponseHeader();
        header.command = FPR_COMMAND;
        header.subCommand = FPR_ENROLL;
        header.dataLength = 1;
        header.updateChecksum();
        // Kept so handleFingerprintMessage can place the reply's template in the right half of
        // fingerBuffer.
        enrollSlot = slot;
        homeFragment.showMessage(getString(R.string.put_finger));
        // The request is the header bytes followed by the single slot byte.
        bleService.writeData(CardCrypto.concatBytes(header.toBytes(), new byte[]{(byte) slot}));
    }

    /**
     * The fingerprint reader's link and replies. Enroll replies carry progress (status 1, data the
     * percent) and then the image and the template (status 0); a verify reply's status 0 is a match.
     */
    private void handleFingerprintMessage(Message msg) {
        // Link state messages only flip AppState.fprConnected; they carry no packet.
        switch (msg.what) {
            case BluetoothLeService.MESSAGE_CONNECTED:
                AppState.fprConnected = true;
                showResultMessage(this, R.string.connected_fpr);
                return;
            case BluetoothLeService.MESSAGE_DISCONNECTED:
                AppState.fprConnected = false;
                return;
        }
        // Any other message is a reply packet posted as a byte array.
        byte[] packet = (byte[]) msg.obj;
        ResponseHeader header = new ResponseHeader(packet);
        byte[] data = new ResponseData(packet).data;
        CardHomeFragment home = homeFragment;
        if (header.subCommand == FPR_ENROLL && header.status == 1) {
            // The first data byte is the enroll progress in percent.
            home.setProgressPercent(data[0]);
        } else if (header.subCommand == FPR_ENROLL && header.status == 0) {
            // The data ends with a template half the size of fingerBuffer (256 bytes), and the
            // bytes before it are the image. For example, 10,256 data bytes give a 10,000-byte
            // image.
            int templateSize = fingerBuffer.length / 2;
            int imageSize = data.length - templateSize;
            PixelBuffer image = new PixelBuffer(Arrays.copyOf(data, imageSize), imageSize);
            Bitmap bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
            // The pixel buffer is copied as ARGB_8888, four bytes per pixel, at the size
            // PixelBuffer reports.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(image.pixels));
            // Slot 1 fills bytes 0-255 of fingerBuffer and slot 2 fills bytes 256-511.
            System.arraycopy(data, imageSize, fingerBuffer, (enrollSlot - 1) * templateSize, templateSize);
            AppState.fingerprintPending = true;
            home.fingerprintImage.setImageBitmap(bitmap);
            // The enrollment dialog's preview for the current slot is updated only while that
            // dialog view exists.
            if (home.fingerprintDialogView != null) {
                ((ImageView) home.fingerprintDialogView.findViewById(enrollSlot == 1 ? R.id.ivFP1 : R.id.ivFP2)).setImageBitmap(bitmap);
            }
            home.setProgressPercent(100);
        } else if (header.subCommand == FPR_VERIFY && header.status == 0) {
            AppState.reloadPending = true;
            home.cancelDialog();
        } else {
            // Every other reply shows an error. A verify reply with a nonzero status means no
            // match, and anything else counts as a failure.
            home.showError(getString(header.subCommand == FPR_VERIFY ? R.string.fpr_no_match : R.string.fpr_failed));
        }
    }
}
