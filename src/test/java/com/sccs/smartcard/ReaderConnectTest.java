/*
 * Drives Bluetooth card-reader connection end to end. The reader menu scans, the device list picks
 * a reader, and the tests check the resulting connection, the connection type saved per reader
 * address, the commands the reader receives and the requests sent to the configuration server.
 * setUp puts one reader in Bluetooth range and starts the server, and tearDown drops any link and
 * undoes both, since this state is static and would carry into the next test. Calls that wait out
 * a timeout go through Screens.withClock. Calls that block while needing the main thread run on a
 * worker while the main looper idles, as the disconnect helper does.
 */
package com.sccs.smartcard;

import static com.sccs.smartcard.Screens.chooseReader;
import static com.sccs.smartcard.Screens.connected;
import static com.sccs.smartcard.Screens.deviceList;
import static com.sccs.smartcard.Screens.menu;
import static com.sccs.smartcard.Screens.snackbar;
import static com.sccs.smartcard.Screens.start;
import static com.sccs.smartcard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import app.bluetooth.channel.BluetoothChannel;
import app.bluetooth.device.BluetoothState;
import app.bluetooth.device.DeviceDialog;
import app.bluetooth3.ConnectionManager;
import app.callback.CommandTask;
import app.card.ApduTransceiver;
import app.card.CardCrypto;
import app.device.router.ConnectorHolder;
import app.packet.PacketPoller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.BluetoothRange;
import stubs.CardReaderStandIn;
import stubs.ConfigServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectTest {

    private static final String ADDRESS = "00:1B:35:12:34:56";
    /**
     * The reader in range for every test; tests change its fields before connecting to change how
     * it answers.
     */
    private CardReaderStandIn reader;
    private ConfigServerStandIn server;

    @Before
    public void setUp() throws Exception {
        reader = new CardReaderStandIn(ADDRESS, "CardReader");
        BluetoothRange.add(reader);
        server = new ConfigServerStandIn().start();
    }

    @After
    public void tearDown() {
        // Static link state is dropped before the range is cleared, so a connection from this test
        // cannot reach the next one.
        ConnectionManager.disconnect();
        BluetoothRange.clear();
        server.stop();
    }

    @Test
    public void connectsTheChosenReaderFromTheMenu() {
        MainActivity activity = connected();
        // The snackbar is posted asynchronously, so the test idles until its text appears rather
        // than reading it once.
        waitFor(() -> "Card reader connected.".equals(snackbar(activity)));
        assertTrue(activity.readerSdk.isConnected());
        // The preferences file newBluetoothConfig maps the reader's address to the connection type
        // that worked; the default of -1 makes a missing entry fail rather than pass as zero.
        assertEquals(0x51, activity.getSharedPreferences("newBluetoothConfig", 0).getInt(ADDRESS, -1));
        // lastApdu keeps only the reader's most recent command, so this checks the last one sent
        // while connecting.
        assertEquals("F08A010000", CardCrypto.bytesToHex(reader.lastApdu));
    }

    @Test
    public void aReaderWithShortSubApplicationParametersConnectsWithTheDefaults() {
        // Eight zero bytes of sub-application parameters; the connection must still come up.
        reader.subAppParams = new byte[8];
        MainActivity activity = connected();
        assertTrue(activity.readerSdk.isConnected());
    }

    @Test
    public void aSlotStatusPacketIsSkippedForTheReplyAfterIt() {
        // outputQueue is static, so leftovers from earlier tests are cleared before the two
        // packets are queued.
        BluetoothChannel.outputQueue.clear();
        BluetoothChannel.outputQueue.add(new byte[]{0x50, 0x02});
        BluetoothChannel.outputQueue.add(new byte[]{0x12, 0x34, (byte) 0x90, 0x00});
        byte[] reply = new byte[300];
        // readPacket drops the two-byte packet starting 0x50 and returns the four-byte one after
        // it, so it reports 4 and the buffer starts with those four bytes.
        assertEquals(4, PacketPoller.readPacket(reply));
        assertEquals("12349000", CardCrypto.bytesToHex(Arrays.copyOf(reply, 4)));
    }

    @Test
    public void connectingWithNoReaderChosenSaysSo() {
        MainActivity activity = start();
        menu(activity, MainActivity.MENU_READER);
        // Pressing the negative button without first clicking an item ends the choice with nothing
        // selected; chooseReader clicks item 0 before pressing the same button.
        deviceList().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "No device selected.".equals(snackbar(activity)));
        assertFalse(activity.readerConnected);
    }

    @Test
    public void aReaderRefusingTheDefaultsIsReachedWithTheServersType() throws Exception {
        // With serviceRecord off the reader refuses the default connection types, so the app turns
        // to the server, which answers per device model.
        reader.serviceRecord = false;
        // The server's "53" is read as hex, as the stored 0x53 below confirms.
        server.connectionTypes.put(Build.MODEL, "53");
        MainActivity activity = connected();
        List<String> failed = new ArrayList<>();
        // Each failed type is uploaded as an uploadConnFailedPhone request; collecting their
        // commType values in order shows 81 failed, then 82.
        for (Map<String, String> request : server.requests) {
            if (request.get("path").equals("uploadConnFailedPhone")) {
                failed.add(request.get("commType"));
            }
        }
        assertEquals(Arrays.asList("81", "82"), failed);
        assertEquals(0x53, activity.getSharedPreferences("newBluetoothConfig", 0).getInt(ADDRESS, -1));

        // the stored type is tried first the next time, and nothing more goes to the server
        int requests = server.requests.size();
        // readerConnected drops asynchronously after close, so the test waits for it before
        // choosing the reader again.
        disconnect(activity);
        waitFor(() -> !activity.readerConnected);
        chooseReader(activity);
        assertEquals(requests, server.requests.size());
    }

    /**
     * Runs the SDK handler's close on a worker while waitFor idles the main looper, so work close
     * posts to the main thread can run. It returns close's result; get() rethrows anything close
     * threw, wrapped in an ExecutionException.
     */
    private static boolean disconnect(MainActivity activity) throws Exception {
        FutureTask<Boolean> close = new FutureTask<>(activity.readerSdk.session.sdkHandler::close);
        new Thread(close).start();
        waitFor(close::isDone);
        return close.get();
    }

    @Test
    public void anApduReachesTheReaderAndCancelAndDisconnectWork() throws Exception {
        MainActivity activity = connected();
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
        // The reader receives the select command byte for byte, and transmitData hands back its
        // reply unchanged.
        assertEquals("6F00", CardCrypto.bytesToHex(new ApduTransceiver(activity.readerSdk).transmitData(select)));
        assertEquals("00A4040000", CardCrypto.bytesToHex(reader.lastApdu));

        CommandTask sdk = activity.readerSdk.session.sdkHandler;
        // cancel waits on the system clock, which Robolectric holds still; withClock advances it
        // from the test thread until cancel returns.
        assertTrue(Screens.withClock(sdk::cancel));

        assertTrue(disconnect(activity));
        assertFalse(activity.readerSdk.isConnected());
    }

    @Test
    public void theSdksOwnPickerConnectsTheChosenReader() {
        MainActivity activity = start();
        // connectionState is static SDK state set before open; the finally block puts it back to 0
        // so later tests see the default.
        BluetoothState.connectionState = 1;
        try {
            ConnectorHolder<Boolean, Context, Object> sdk = new ConnectorHolder<>();
            assertTrue(sdk.open(activity, "BlueToothDevice", null, null, 0, 1, Boolean.TRUE));
            // The list fills from the scan, so item 0 can only be clicked once the dialog is
            // showing and holds at least one device.
            waitFor(() -> DeviceDialog.dialog.isShowing() && DeviceDialog.deviceList.size() > 0);
            AlertDialog list = (AlertDialog) DeviceDialog.dialog;
            shadowOf(list).clickOnItem(0);
            list.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Connection finishes in the background; the address is read only after both the link
            // flag and the dialog's connected flag are set.
            waitFor(() -> BluetoothState.connected && DeviceDialog.deviceConnected);
            assertEquals(ADDRESS, BluetoothState.connectedAddress);
        } finally {
            BluetoothState.connectionState = 0;
        }
    }

    @Test
    public void withLocationOffTheScanAsksForItFirst() {
        // Both the GPS and network providers are turned off, so location counts as off when the
        // scan starts.
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = start();
        menu(activity, MainActivity.MENU_READER);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.enable_gps), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the prompt posts the same enable_gps text as a snackbar.
        waitFor(() -> activity.getString(R.string.enable_gps).equals(snackbar(activity)));

        menu(activity, MainActivity.MENU_READER);
        // Opening the menu again shows a new prompt; waiting for a dialog other than the first
        // keeps the dismissed one from being clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() != prompt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work the click posted run before the started activity is read.
        Screens.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
